package kd.macc.eca.example;

import java.util.List;

/** Placeholder, replaced by the job's own class. */
public class ListJob {

    public static void run(List<String> args) {
        throw new UnsupportedOperationException("not yet");
    }
}
