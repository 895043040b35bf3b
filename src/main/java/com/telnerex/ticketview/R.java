package com.telnerex.ticketview;

public final class R {
    private R() {}

    public static final class styleable {
        public static final int TicketView_tv_anchor1 = 0;
        public static final int TicketView_tv_anchor2 = 1;
        public static final int TicketView_tv_circleRadius = 2;
        public static final int TicketView_tv_circleSpace = 3;
        public static final int TicketView_tv_dashColor = 4;
        public static final int TicketView_tv_dashSize = 5;

        public static final int[] TicketView = {
                0x7f020147, 0x7f020148, 0x7f020149, 0x7f02014a, 0x7f02014b, 0x7f02014c
        };

        private styleable() {}
    }

    public static final class attr {
        public static final int tv_anchor1 = 0x7f020147;
        public static final int tv_anchor2 = 0x7f020148;
        public static final int tv_circleRadius = 0x7f020149;
        public static final int tv_circleSpace = 0x7f02014a;
        public static final int tv_dashColor = 0x7f02014b;
        public static final int tv_dashSize = 0x7f02014c;

        private attr() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0b0029;

        private string() {}
    }
}
