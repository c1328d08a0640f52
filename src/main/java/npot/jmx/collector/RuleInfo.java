package npot.jmx.collector;

import java.util.List;
import java.util.Set;

/**
 * One parsed metric expression: the ObjectName pattern, the attribute name(s), the key names used
 * as tags and the key=value exclude filters.
 */
public class RuleInfo {

    private String path;
    private String attrName;
    private Set<String> tagNames;
    private List<String> excludes;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public Set<String> getTagNames() {
        return tagNames;
    }

    public void setTagNames(Set<String> tagNames) {
        this.tagNames = tagNames;
    }

    public List<String> getExcludes() {
        return excludes;
    }

    public void setExcludes(List<String> excludes) {
        this.excludes = excludes;
    }

    /**
     * Several attributes are named separated by commas, e.g. "CollectionCount,CollectionTime".
     */
    public boolean hasMultiAttrNames() {
        return attrName.indexOf(',') >= 0;
    }

}
