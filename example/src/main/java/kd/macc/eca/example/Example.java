/*
 * Dispatches one command-line job. The data file is loaded first, because every job reads the
 * store it fills. The first argument then picks the job, and the remaining arguments go on either
 * as bill ids (the five validate and operation jobs) or as raw text (ListJob, ImportJob).
 */
package kd.macc.eca.example;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.servicehelper.DataStore;
import kd.macc.eca.opplugin.feealloc.WorkHoursFeeDeleteOp;
import kd.macc.eca.opplugin.feealloc.WorkHoursFeeSaveValidate;
import kd.macc.eca.opplugin.feealloc.WorkHoursFeeUnAuditOpPlugin;
import kd.macc.eca.opplugin.price.WorkHoursRateEffectValidate;
import kd.macc.eca.opplugin.price.WorkHoursRateSaveValidate;

/**
 * Does the host's part for one job: loads the data file into the stand-in store and runs the job
 * named on the command line. Usage: Example JOB DATA_FILE [ARGS...]
 */
public class Example {

    private static final String FEE = "eca_workhoursfee";
    private static final String RATE = "eca_workhoursrate";

    public static void main(String[] args) throws IOException {
        // Both the job name and the data file are required. Exit code 2 marks a usage error here
        // and for an unknown job below.
        if (args.length < 2) {
            System.err.println("Usage: JOB DATA_FILE [ARGS...]; jobs: fee-save, fee-delete, fee-unaudit, rate-save, rate-effect, list, import");
            System.exit(2);
        }
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            DataFile.load(reader);
        }
        // With exactly two arguments this list is empty. BillJobs.bills then returns every bill of
        // the entity rather than none.
        List<String> rest = Arrays.asList(args).subList(2, args.length);
        switch (args[0]) {
        case "fee-save":
            BillJobs.print(BillJobs.validate(new WorkHoursFeeSaveValidate(), BillJobs.bills(FEE, ids(rest))));
            break;
        case "fee-delete":
            BillJobs.print(BillJobs.runOperation(new WorkHoursFeeDeleteOp(), FEE, ids(rest)));
            break;
        case "fee-unaudit":
            BillJobs.print(BillJobs.runOperation(new WorkHoursFeeUnAuditOpPlugin(), FEE, ids(rest)));
            // Lists the carry bill rows still in the store after the operation has run.
            System.out.println("eca_costcarrybill rows left:");
            DataStore.rows("eca_costcarrybill").forEach(System.out::println);
            break;
        case "rate-save":
            BillJobs.print(BillJobs.validate(new WorkHoursRateSaveValidate(), BillJobs.bills(RATE, ids(rest))));
            break;
        case "rate-effect":
            BillJobs.print(BillJobs.validate(new WorkHoursRateEffectValidate(), BillJobs.bills(RATE, ids(rest))));
            break;
        case "list":
            ListJob.run(rest);
            break;
        case "import":
            ImportJob.run(rest);
            break;
        default:
            System.err.println("Unknown job: " + args[0]);
            System.exit(2);
        }
    }

    /**
     * Keeps the argument order, which ImportJob relies on for its positional org, account and
     * period ids. A non-numeric argument throws NumberFormatException.
     */
    static List<Long> ids(List<String> args) {
        List<Long> ids = new ArrayList<>();
        args.forEach(arg -> ids.add(Long.parseLong(arg)));
        return ids;
    }
}
