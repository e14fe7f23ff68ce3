package fr.dorranix.ecrans;

public final class R {
    private R() {}
}
