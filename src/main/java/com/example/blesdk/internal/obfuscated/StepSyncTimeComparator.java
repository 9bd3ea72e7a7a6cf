/*
 * Sorts JLStepSyncBean records by getTime, oldest first, by comparing the boxed longs with
 * compareValues. StepSyncCallback uses it to order each day's records before taking the first one
 * as the day's time.
 */
package com.example.blesdk.internal.obfuscated;

import com.example.blesdk.bean.sync.JLStepSyncBean;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class StepSyncTimeComparator<T> implements Comparator {

    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(Long.valueOf(((JLStepSyncBean) first).getTime()), Long.valueOf(((JLStepSyncBean) second).getTime()));
    }
}
