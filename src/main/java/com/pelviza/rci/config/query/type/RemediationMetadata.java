/*
 * Collects, in the order they arrive, the paths that difference calculation marked as remediated
 * and the paths recorded as missing overrides. The getters return the live lists, so callers see
 * later additions.
 */
package com.pelviza.rci.config.query.type;

import java.util.LinkedList;
import java.util.List;

public class RemediationMetadata {

    private List<String> remediatedPaths;
    private List<String> missingOverrides;

    public RemediationMetadata() {
        this.remediatedPaths = new LinkedList<>();
        this.missingOverrides = new LinkedList<>();
    }

    public List<String> getRemediatedPaths() {
        return remediatedPaths;
    }

    public List<String> getMissingOverrides() {
        return missingOverrides;
    }

    public void addRemediatedPath(String path) { remediatedPaths.add(path); }

    public void addMissingOverridePath(String path) { missingOverrides.add(path); }
}
