/*
 * Runs one Jetifier processor, built from the library's default config, over each input/output
 * file pair given on the command line, with one transform call per pair.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.util.Collections;

/** Rewrites support-library AARs to androidx: java Jetify.java in1.aar out1.aar [in2.aar out2.aar ...] */
public class Jetify {
    public static void main(String[] args) {
        // Built once and reused for every pair.
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, false, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        // Arguments are read two at a time, and an unpaired trailing argument is skipped: three
        // arguments transform only the first file into the second.
        for (int i = 0; i + 1 < args.length; i += 2) {
            processor.transform2(Collections.singleton(new FileMapping(new File(args[i]), new File(args[i + 1]))), true, false);
        }
    }
}
