package fr.dorranix.api;

public final class R {
    private R() {}
}
