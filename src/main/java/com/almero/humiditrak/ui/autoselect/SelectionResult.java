/*
 * Outcome of one selection run: chosen candidate, the candidate list and any error.
 */
package com.almero.humiditrak.ui.autoselect;

import java.util.List;

public class SelectionResult {
    public Throwable error = null;
    public DeviceCandidate selected = null;
    public List<DeviceCandidate> candidates = null;
}
