/*
 * Orders File objects by lastModified time, oldest first, by comparing the boxed long values with
 * compareValues. An argument that is not a File fails the cast.
 */
package com.example.blesdk.internal.obfuscated;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileLastModifiedComparator<T> implements Comparator {

    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(Long.valueOf(((File) first).lastModified()), Long.valueOf(((File) second).lastModified()));
    }
}
