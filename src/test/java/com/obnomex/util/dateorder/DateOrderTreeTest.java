package com.obnomex.util.dateorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DateOrderTreeTest {

    /**
     * Months count from 0 in these tests: march20 has 2 and jan21 has 0.
     */
    static class Issue implements DateOrdered {
        final int year, month, order;
        final long timestamp;

        Issue(int year, int month, long timestamp, int order) {
            this.year = year;
            this.month = month;
            this.timestamp = timestamp;
            this.order = order;
        }

        public long getTimestamp() { return timestamp; }
        public int getYear() { return year; }
        public int getMonth() { return month; }
        public int getOrder() { return order; }
    }

    @Test
    public void nodesAreAllThenYearsEachFollowedByItsMonthsNewestFirst() {
        Issue march20 = new Issue(2020, 2, 100, 0);
        Issue nov20 = new Issue(2020, 10, 300, 0);
        Issue jan21 = new Issue(2021, 0, 400, 0);
        DateOrderTree<Issue> tree = new DateOrderTree<>(Arrays.asList(march20, jan21, nov20));

        List<DateOrderTree<Issue>.DateOrderTreeNode> nodes = tree.getNodes();
        // Six nodes: ALL, then 2021 with its one month, then 2020 with its two months, years and
        // months newest first.
        assertEquals(6, nodes.size());
        assertEquals(DateOrderTree.NODE_TYPE.ALL, nodes.get(0).type);
        assertEquals(2021, nodes.get(1).getYear());
        assertEquals(DateOrderTree.NODE_TYPE.YEAR, nodes.get(1).type);
        assertEquals(0, nodes.get(2).getMonth());
        assertEquals(2020, nodes.get(3).getYear());
        assertEquals(10, nodes.get(4).getMonth());
        assertEquals(2, nodes.get(5).getMonth());

        // The ALL node holds every item, newest timestamp first: 400, 300, 100, whatever the input
        // order.
        assertEquals(Arrays.asList(jan21, nov20, march20), nodes.get(0).getItems());
        assertEquals(Arrays.asList(nov20, march20), tree.findYearNode(2020).getItems());
        assertSame(nodes.get(4), tree.findYearMonthNode(2020, 10));
        // A month without items has no node, so the lookup gives null.
        assertNull(tree.findYearMonthNode(2020, 5));
    }

    @Test
    public void equalTimestampsAreOrderedByOrderField() {
        // Equal timestamps (50) fall back to the order field, lower first, against the input
        // order.
        Issue second = new Issue(2020, 1, 50, 2);
        Issue first = new Issue(2020, 1, 50, 1);
        DateOrderTree<Issue> tree = new DateOrderTree<>(Arrays.asList(second, first));
        assertEquals(Arrays.asList(first, second), tree.findYearMonthNode(2020, 1).getItems());
    }
}
