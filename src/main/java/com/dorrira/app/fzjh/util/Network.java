package com.dorrira.app.fzjh.util;

public enum Network {
    NT_2G,
    NT_3G,
    NT_4G,
    NT_WIFI,
    /** no network, or one of another kind */
    NT_OTHER
}
