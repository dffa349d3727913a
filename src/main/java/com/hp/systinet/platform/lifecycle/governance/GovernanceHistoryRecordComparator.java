package com.hp.systinet.platform.lifecycle.governance;

import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;

import java.util.Comparator;

/**
 * Orders governance history chronologically by valid-from. Records of the same instant keep the
 * order they are made in: the process record, then approvals, then the next-state record; the id
 * breaks remaining ties. Null dates and ids sort first.
 */
public class GovernanceHistoryRecordComparator implements Comparator<GovernanceHistoryRecord> {

    public int compare(GovernanceHistoryRecord o1, GovernanceHistoryRecord o2) {
        int result = compareNullable(o1.getValidFrom(), o2.getValidFrom());
        if (result == 0) {
            result = rank(o1) - rank(o2);
        }
        if (result == 0) {
            result = compareNullable(o1.getId(), o2.getId());
        }
        return result;
    }

    private static int rank(GovernanceHistoryRecord record) {
        if (record instanceof GovernanceProcessHistoryRecord) {
            return 0;
        }
        return record instanceof ApprovalHistoryRecord ? 1 : 2;
    }

    private static <T extends Comparable<T>> int compareNullable(T a, T b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
