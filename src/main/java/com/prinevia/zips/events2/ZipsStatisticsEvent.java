/*
 * Carries one named statistic to bus subscribers, either as a numeric count or as a text detail,
 * chosen by which factory builds it.
 */
package com.prinevia.zips.events2;

public class ZipsStatisticsEvent {
    private final String name;
    private final String detail;
    private final long count;

    private ZipsStatisticsEvent(String name, String detail, long count) {
        this.name = name;
        this.detail = detail;
        this.count = count;
    }

    public static ZipsStatisticsEvent ofCount(String name, long count) {
        return new ZipsStatisticsEvent(name, "", count);
    }

    public static ZipsStatisticsEvent ofDetail(String name, String detail) {
        // Detail events use -1 as the count and count events use "" as the detail, so each form
        // leaves the other field at a fixed value.
        return new ZipsStatisticsEvent(name, detail, -1);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ZipsStatisticsEvent: " + name;
    }
}
