package com.ixvevex.ocmsshell.betso88;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020001;
        public static final int betso88_launcher = 0x7f020000;
    }

    public static final class drawable {
        public static final int ic_launcher_bg = 0x7f010000;
    }

    public static final class string {
        public static final int failover_title = 0x7f030003;
        public static final int failover_contact_support = 0x7f030000;
        public static final int failover_finding = 0x7f030002;
        public static final int failover_find_connection = 0x7f030001;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f040000;
    }
}
