// Stand-in for the app's native helper library (exec / sendfd), written in Java.
package net.android.tunneling;

public class System {
    // Runs the command (split on spaces) as a process of this machine; returns its pid, or -1.
    public static int exec(String command) {
        try {
            java.lang.Process process = new ProcessBuilder(command.trim().split(" +"))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return (int) process.pid();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    // A file descriptor cannot be passed over a socket from the JVM.
    public static int sendfd(int fd, String path) {
        return -1;
    }
}
