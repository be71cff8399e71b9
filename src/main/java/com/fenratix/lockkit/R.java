package com.fenratix.lockkit;

public final class R {
    private R() {}
}
