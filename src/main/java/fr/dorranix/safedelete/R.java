package fr.dorranix.safedelete;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int reseau = 2131427328;
    }
}
