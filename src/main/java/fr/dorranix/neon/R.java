package fr.dorranix.neon;

public final class R {
    private R() {}
}
