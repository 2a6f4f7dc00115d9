package app.obnenix.shell;

/** Resources owned by the shell layer. */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int cognitive_shell_background = 2131034158;
    }
}
