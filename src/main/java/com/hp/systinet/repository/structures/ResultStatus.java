package com.hp.systinet.repository.structures;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a bulk operation: the failures of single artifacts.
 */
public class ResultStatus {

    private final List<FailInfo> failInfos = new ArrayList<FailInfo>();

    /**
     * True when no artifact failed.
     */
    public boolean isOk() {
        return failInfos.isEmpty();
    }

    /**
     * The failures; a mutable list.
     */
    public List<FailInfo> getFailInfos() {
        return failInfos;
    }

    /**
     * The failure messages, one per artifact.
     */
    @Override
    public String toString() {
        if (isOk()) {
            return "OK";
        }
        StringBuilder sb = new StringBuilder();
        for (FailInfo info : failInfos) {
            sb.append(sb.length() == 0 ? "" : "; ").append(info);
        }
        return sb.toString();
    }
}
