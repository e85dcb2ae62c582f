/*
 * Runs a set of device checks on a shared thread pool and presents what they find twice: as cards
 * in the activity and as a sectioned text dump that is also written to a file. The constructor
 * builds the pool and calls inspect. Inspect queues the files, NWd and SELinux validators
 * independently, then the SPPA validator, which is handed a follow-up task. That follow-up passes
 * the SUID to the connectivity validator and only then queues the connectivity check. Each refresh
 * posts buildUICards to the UI thread and writes getInfo output to the dump file. Both builders
 * read the validator fields and reassign the cached version and suid.
 */
package com.talnobex.ota.checker.validators;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.gd.mobicore.pa.ifc.SUID;
import com.gd.mobicore.pa.ifc.Version;
import com.talnobex.ota.checker.MainActivity;
import com.talnobex.ota.checker.utils.CardViewItem;
import com.talnobex.ota.checker.utils.Constants;
import com.talnobex.ota.checker.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Creating an instance is enough to start every check, because the constructor calls inspect. All
 * result getters and text builders depend on the validator fields that inspect fills.
 */
public class MainValidator {

    /**
     * Passed to every validator and used for runOnUiThread, card placement and the checker version
     * string. The constructor assigns it before inspect runs, so the validators never receive null
     * from here.
     */
    protected MainActivity activity = null; /* global activity */

    /* t-base data */
    protected Version version = null;
    /**
     * Display form of the SUID, cached by getSUID. It stays null until the SPPA validator returns
     * a SUID, and once set it is not rebuilt.
     */
    protected String suid = null;

    /* status */
    protected boolean connectivityStatus = false;
    /**
     * These five flags are combined only by getOverallStatus. Each starts false, so that status is
     * true only after all five have been set to true.
     */
    protected boolean provisioningStatus = false;
    protected boolean selinuxStatus = false;
    protected boolean filesStatus = false;
    protected boolean nwdStatus = false;

    /* validators */
    protected ConnectivityValidator connectivityValidator = null;
    /**
     * Each call to inspect replaces all five validators, so getters afterwards read the newest
     * set.
     */
    protected SPPAValidator sppaValidator = null;
    protected SELinuxValidator selinuxValidator = null;
    protected FilesValidator filesValidator = null;
    protected NWdValidator nwdValidator = null;

    /**
     * Shared by every validator and by the follow-up tasks built in inspect.
     */
    protected ExecutorService executor = null;

    /**
     * The activity and the executor must both be assigned before inspect, because inspect hands
     * both to every validator it creates. Because inspect runs here, the constructing thread
     * queues all tasks and performs one refresh, including the dump-file write.
     */
    public MainValidator(final MainActivity parentActivity) {
        activity = parentActivity;
        // One shared pool is handed to every validator and also runs the follow-up tasks queued
        // below. Its threads end after 30 s without work, so no pool keeps threads once its
        // instance is done.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(20, 20, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Core and maximum size are both 20 and the queue is unbounded. Tasks beyond 20 running
        // ones therefore wait in the queue instead of being rejected, and the pool never grows
        // past 20 threads.
        pool.allowCoreThreadTimeOut(true);
        executor = pool;

        // start checking
        inspect();
    }

    /** actual inspection execution workflow
     */
    public void inspect() {
        /* instanciate the validators that will inspect and gather information independently from each other*/
        filesValidator = new FilesValidator(activity, executor);
        // All validators receive the same activity and executor. The connectivity validator is
        // created here, but its task is queued later, only from the SPPA follow-up.
        nwdValidator = new NWdValidator(activity, executor);
        selinuxValidator = new SELinuxValidator(activity, executor);
        sppaValidator = new SPPAValidator(activity, executor);
        connectivityValidator = new ConnectivityValidator(activity, executor);

        /* create futured tasks */
        final FutureTask filesTask = new FutureTask<Boolean>(filesValidator);
        // These futures are only executed and never queried here. Results are read through each
        // validator's getResult instead.
        final FutureTask nwdTask = new FutureTask<Boolean>(nwdValidator);
        final FutureTask selinuxTask = new FutureTask<Boolean>(selinuxValidator);
        final FutureTask sppaTask = new FutureTask<Boolean>(sppaValidator);

        /* the specific part for the Connectivity Validator task that needs sppa task to be completed */
        final FutureTask connectivityValidatorFT = new FutureTask<Boolean>(connectivityValidator);
        // Follow-up handed to the SPPA validator. It gives the connectivity validator the SUID
        // string and redraws the cards. It queues the connectivity check only when a SUID exists.
        // For example, if the SPPA validator returned no SUID, getSUID gives null, the
        // connectivity task is never executed in this instance, and the cards are redrawn a second
        // time instead.
        FutureTask sppaNextTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // getSUID retries the conversion on every call while the cached value is null, so
                // this call and the check below read the SPPA validator's current SUID.
                connectivityValidator.setSuid(getSUID());
                refreshUICards();
                if (getSUID() != null) {
                    // Runs from a pool thread but only enqueues, because the queue is unbounded.
                    executor.execute(connectivityValidatorFT);
                } else {
                    /* let's refreshing the UI as there will be nothing else to expect */
                    refreshUICards();
                }
                return true;
            }
        });
        // The follow-up is only stored on the validator here; this method never executes it
        // itself.
        sppaValidator.setNextFT(sppaNextTask);

        // Follow-up for the connectivity validator. It only redraws the cards, so the connectivity
        // findings appear once that validator has used it.
        FutureTask connectivityNextTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                refreshUICards();
                return true;
            }
        });
        // Without this hand-off, nothing in this class would redraw the cards after the
        // connectivity check.
        connectivityValidator.setNextFT(connectivityNextTask);

        /* give it to the executor */
        executor.execute(filesTask);
        executor.execute(nwdTask);
        executor.execute(selinuxTask);

        /* update UI */
        refreshUICards();

        // Queued last. Its follow-up is the only path that starts the connectivity check.
        executor.execute(sppaTask);
    }

    /**
     * This getter and the four below simply delegate. The validator fields are non-null once the
     * constructor has returned, because the constructor calls inspect.
     */
    public boolean connectivity() {
        return connectivityValidator.getResult();
    }

    public boolean sppa() {
        return sppaValidator.getResult();
    }

    public boolean selinux() {
        return selinuxValidator.getResult();
    }

    public boolean files() {
        return filesValidator.getResult();
    }

    public boolean nwd() {
        return  nwdValidator.getResult();
    }

    /* compute local status */
    public boolean getOverallStatus() {
        // True only when all five status flags are true. It reads the fields, not the validators.
        return provisioningStatus && selinuxStatus && connectivityStatus && filesStatus && nwdStatus;
    }

    /* compute global result */
    public boolean getOverallResult() {
        // The && short-circuits in the order sppa, selinux, connectivity, files, nwd. For example,
        // if sppa() is false, none of the other four getResult calls is made and the result is
        // false.
        return sppa() && selinux() && connectivity() && files() && nwd();
    }

    /* true when SELinux is the only failing check */
    public boolean hasOnlySELinuxError() {
        // Example: sppa, connectivity, files and nwd all true with selinux false gives true. If
        // files is also false, the result is false, because another check failed too.
        return sppa() && connectivity() && files() && nwd() && !selinux();
    }

    /**
     * Builds a fresh report through getInfo on every call and logs it under the
     * "TalnobexOTAChecker" tag before returning it.
     */
    public String getDetails() {
        String buffer = getInfo();
        Log.d("TalnobexOTAChecker", "Details: " + buffer);
        return buffer;
    }

    /**
     * Converts the SPPA validator's SUID bytes with Utils.byteArrayToDisplayableString only once.
     * While the SPPA validator still returns null, the conversion is retried on each call, and
     * null is returned.
     */
    protected String getSUID() {
        if (null == suid) {
            SUID s = sppaValidator.getSuid();
            if (null != s) {
                suid = Utils.byteArrayToDisplayableString(s.suid(), false);
            }
        }

        return suid;
    }

    /**
     * Only the card rebuild is posted to the UI thread, as views must be touched there. The dump
     * is built and written by Utils.stringToFile to Constants.DEFAULT_DUMP_FILE on the calling
     * thread, independently of when the posted rebuild runs.
     */
    protected void refreshUICards() {
        // update UI (we have to do it in the main thread)
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildUICards();
            }
        });

        /* write local dump */
        Utils.stringToFile(Constants.DEFAULT_DUMP_FILE, dump());
    }

    /**
     * Clears every card, then re-adds them in this order: TEE, Connectivity, Android, SELinux, TEE
     * Files, Normal World, API and Report. API appears only when a version is known. Clearing
     * first keeps repeated refreshes from stacking duplicate cards.
     */
    protected void buildUICards() {
        CardViewItem item = null;
        StringBuffer buffer = null;
        Bundle versionBundle = null;

        // Removal must come before any placeCardView call below, or the new cards would be removed
        // too.
        activity.removeAllCardViews();

        // Re-reads version and suid on each rebuild, so a SUID or version that arrives later shows
        // on the next refresh.
        version = sppaValidator.getVersion();
        suid = getSUID();

        /* format date single time */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        /* TEE */
        buffer = new StringBuffer();

        // Three cases for the TEE card: both values present give two lines. Only the SUID gives
        // "SUID = ..." followed by a line separator. Both null give only the "no TEE found or
        // unreachable" warning.
        if (null != suid) {
            buffer.append("SUID = " + suid);
            buffer.append(System.getProperty("line.separator"));
        }
        if (null != version) {
            buffer.append("product_id = " + version.productId());
        }

        if ((null == suid) && (null == version)) {
            buffer.append("/!\\ " + "no TEE found or unreachable");
        }

        // Each card is built from a title and the text gathered so far, then placed in the
        // activity.
        item = new CardViewItem(activity, "TEE", buffer.toString());
        activity.placeCardView(item.getCardViewItem());

        /* connectivity */
        buffer =
                new StringBuffer().append(connectivityValidator.getConnectivityInfo(true))
                        .append(System.getProperty("line.separator"))
                        .append(connectivityValidator.getTelephonyInfo(true))
                        .append(System.getProperty("line.separator"))
                        .append("tdirectory_status = " + connectivityValidator.getCGBEDeviceStatus())
                        .append(System.getProperty("line.separator"))
                        .append("redswan_status = " + connectivityValidator.getRedswanDeviceStatus());

        // Shows the same connectivity fields as the dump's [connectivity] section.
        item = new CardViewItem(activity, "Connectivity", buffer.toString());
        activity.placeCardView(item.getCardViewItem());

        /* android */
        buffer =
            new StringBuffer().append("android_version = " + Build.VERSION.RELEASE)
                    .append(System.getProperty("line.separator"))
                    .append("android_sdk_version = " + Build.VERSION.SDK_INT)
                    .append(System.getProperty("line.separator"))
                    .append("manufacturer = " + Build.MANUFACTURER)
                    .append(System.getProperty("line.separator"))
                    .append("device = " + Build.MODEL)
                    .append(System.getProperty("line.separator"))
                    .append("baseband = " + Build.getRadioVersion())
                    .append(System.getProperty("line.separator"))
                    .append("build_number = " + Build.DISPLAY)
                    .append(System.getProperty("line.separator"))
                    .append("kernel = " + Utils.checkKernelInformation());

        // Build fields are read directly from the platform. The kernel line comes from
        // Utils.checkKernelInformation.
        item = new CardViewItem(activity, "Android", buffer.toString());
        activity.placeCardView(item.getCardViewItem());

        /* selinux */
        buffer =
                new StringBuffer().append("available = " + selinuxValidator.hasSELinuxBuiltIn())
                        .append(System.getProperty("line.separator"))
                        .append("enforcing = " + selinuxValidator.hasSELinuxEnforcing())
                        .append(System.getProperty("line.separator"))
                        .append("version = " + selinuxValidator.getSELinuxVersion());

        // The card shows three SELinux fields. The dump also adds preventing_tci,
        // policy_update_deployed and both context listings.
        item = new CardViewItem(activity, "SELinux", buffer.toString());
        activity.placeCardView(item.getCardViewItem());

        /* TEE files */
        buffer = new StringBuffer();
        // The file lines are grouped as mcregistry, system_mcregistry and mcsockets, with a blank
        // line between groups.
        buffer.append("mcregistry = " + filesValidator.hasValidMcRegistryPermissions());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("mcregistry_location = " + filesValidator.getMcRegistryLocation());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("mcregistry_permissions = " + filesValidator.getMcRegistryPermissions());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("mcregistry_content = ");
        buffer.append(System.getProperty("line.separator"));
        // Registry content lines are joined with single spaces into one display line, leaving a
        // trailing space. An empty list leaves an empty line after "mcregistry_content = ".
        for (String line : filesValidator.getDataAppMcRegistryContent()) {
            buffer.append(line);
            buffer.append(" ");
        }
        buffer.append(System.getProperty("line.separator"));
        buffer.append(System.getProperty("line.separator"));
        buffer.append("system_mcregistry = " + filesValidator.hasValidMcSystemRegistryPermissions());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("system_mcregistry_location = " + filesValidator.getSystemMcRegistryLocation());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("system_mcregistry_permissions = " + filesValidator.getMcSystemRegistryPermissions());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("system_mcregistry_content = ");
        buffer.append(System.getProperty("line.separator"));
        // Same joining as above, for the system registry content.
        for (String line : filesValidator.getSystemMcRegistryContent()) {
            buffer.append(line);
            buffer.append(" ");
        }
        buffer.append(System.getProperty("line.separator"));

        buffer.append(System.getProperty("line.separator"));
        buffer.append("mcsockets = " + filesValidator.hasValidMcSocketsPermissions());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("mcsockets_permissions = " + filesValidator.getMcSocketsPermissions(true));
        buffer.append(System.getProperty("line.separator"));
        buffer.append(System.getProperty("line.separator"));
        // These three labels are printed exactly as written, next to the NWd validator's results.
        // The dump repeats them under [system_ta].
        buffer.append("07010000000000000000000000000000 = " + nwdValidator.hasCMTL());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("070b0000000000000000000000000000 = " + nwdValidator.hasDRMTA());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("07050500000000000000000000000000 = " + nwdValidator.hasSecureStorageTA());

        item = new CardViewItem(activity, "TEE Files", buffer.toString());
        activity.placeCardView(item.getCardViewItem());

        /* Normal world components */
        buffer = new StringBuffer()
                .append("mcdriverdaemon = " + nwdValidator.hasValidMcDrvDaemon())
                .append(System.getProperty("line.separator"))
                .append("mcdriverdaemon_permissions = " + nwdValidator.getMcDrvDaemonPermissions())
                .append(System.getProperty("line.separator"))
                .append("libmcclient = " + nwdValidator.hasLibMcClient())
                .append(System.getProperty("line.separator"))
                .append("libTeeClient = " + nwdValidator.hasLibTeeClient())
                .append(System.getProperty("line.separator"))
                .append("libmcregistry = " + nwdValidator.hasLibMcRegistry())
                .append(System.getProperty("line.separator"))
                .append("libcurl = " + nwdValidator.hasLibcurl())
                .append(System.getProperty("line.separator"))
                .append("libcommonpawrapper = " + nwdValidator.hasLibcommonpawrapper())
                .append(System.getProperty("line.separator"))
                .append("tui = " + nwdValidator.hasTUI())
                .append(System.getProperty("line.separator"))
                .append("tui_daemon = " + nwdValidator.getTUIDaemonProcessStatus())
                .append(System.getProperty("line.separator"))
                .append("tui_driver = " + nwdValidator.getTUIDriverPermissions());

        // Shows the same ten normal-world fields as the dump's [normal_world] section.
        item = new CardViewItem(activity, "Normal World", buffer.toString());
        activity.placeCardView(item.getCardViewItem());

        /* api chain */
        if (null != version) {
            // This block is skipped when there is no version, so the API card and its rootpa line
            // are absent in that case.
            StringBuffer chainBuffer = new StringBuffer();

            // Each entry is read by key from the version Bundle and formatted by
            // Utils.genMCVersion. Bundle.getInt returns 0 for a missing key, so an absent entry is
            // formatted from 0.
            versionBundle = version.version();
            chainBuffer =
                chainBuffer.append("mci = " + Utils.genMCVersion(versionBundle.getInt("MCI")))
                        .append(System.getProperty("line.separator"))
                        .append("so = " + Utils.genMCVersion(versionBundle.getInt("SO")))
                        .append(System.getProperty("line.separator"))
                        .append("mclf = " + Utils.genMCVersion(versionBundle.getInt("MCLF")))
                        .append(System.getProperty("line.separator"))
                        .append("container = " + Utils.genMCVersion(versionBundle.getInt("CONT")))
                        .append(System.getProperty("line.separator"))
                        .append("mc_config = " + Utils.genMCVersion(versionBundle.getInt("MCCONF")))
                        .append(System.getProperty("line.separator"))
                        .append("tl_api = " + Utils.genMCVersion(versionBundle.getInt("TLAPI")))
                        .append(System.getProperty("line.separator"))
                        .append("dr_api = " + Utils.genMCVersion(versionBundle.getInt("DRAPI")))
                        .append(System.getProperty("line.separator"))
                        .append("cmp = " + Utils.genMCVersion(versionBundle.getInt("CMP")))
                        .append(System.getProperty("line.separator"))
                        .append("rootpa = " + sppaValidator.getRootPAVersion());

            // Unlike the dump, this card prints rootpa only when a version exists.
            item = new CardViewItem(activity, "API", chainBuffer.toString());
            activity.placeCardView(item.getCardViewItem());
        }

        /* report */
        buffer =
                new StringBuffer()
                        .append("ota_checker_version = " + Utils.getOTACheckerVersion(activity))
                        .append(System.getProperty("line.separator"))
                        .append("timestamp =" + sdf.format(new Date()));

        // Always placed last. The timestamp uses minute precision from the "yyyy-MM-dd HH:mm"
        // pattern in Locale.US.
        item = new CardViewItem(activity, "Report", buffer.toString());
        activity.placeCardView(item.getCardViewItem());
    }

    /**
     * Produces the same text as getInfo; refreshUICards writes this to the dump file.
     */
    public String dump() {
        return getInfo();
    }

    /**
     * Builds an INI-like text whose sections come in this order: [global], [android],
     * [connectivity], [t-base], [normal_world], [system_ta], [files_permissions] and [selinux].
     * Each section starts after a blank line. Like buildUICards, it reassigns version and suid
     * first, so it is the other writer of those fields.
     */
    public String getInfo() {
        Bundle versionBundle = null;

        version = sppaValidator.getVersion();
        suid = getSUID();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        StringBuffer buffer = new StringBuffer();

        buffer.append("[global]");
        buffer.append(System.getProperty("line.separator"));
        buffer.append("ota_checker_version = " + Utils.getOTACheckerVersion(activity));
        buffer.append(System.getProperty("line.separator"));
        buffer.append("timestamp = " + sdf.format(new Date()));
        buffer.append(System.getProperty("line.separator"));
        // global_result calls each validator's getResult through getOverallResult, and the five
        // lines below call them again. A validator that finishes in between can therefore make
        // this line disagree with the individual lines.
        buffer.append("global_result = " + getOverallResult());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("connectivity_result = " + connectivity());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("tbase_result = " + sppa());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("nwd_result = " + nwd());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("files_result = " + files());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("selinux_result = " + selinux());
        buffer.append(System.getProperty("line.separator"));

        /* android */
        buffer.append(System.getProperty("line.separator"));
        buffer.append("[android]");
        buffer.append(System.getProperty("line.separator"));
        buffer.append("android_version = " + Build.VERSION.RELEASE);
        buffer.append(System.getProperty("line.separator"));
        buffer.append("android_sdk_version = " + Build.VERSION.SDK_INT);
        buffer.append(System.getProperty("line.separator"));
        buffer.append("manufacturer = " + Build.MANUFACTURER);
        buffer.append(System.getProperty("line.separator"));
        buffer.append("device = " + Build.MODEL);
        buffer.append(System.getProperty("line.separator"));
        buffer.append("baseband = " + Build.getRadioVersion());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("build_number = " + Build.DISPLAY);
        buffer.append(System.getProperty("line.separator"));
        buffer.append("kernel = " + Utils.checkKernelInformation());
        buffer.append(System.getProperty("line.separator"));

        /* connectivity */
        buffer.append(System.getProperty("line.separator"));
        buffer.append("[connectivity]");
        buffer.append(System.getProperty("line.separator"));
        buffer.append(connectivityValidator.getConnectivityInfo(true));
        buffer.append(System.getProperty("line.separator"));
        buffer.append(connectivityValidator.getTelephonyInfo(true));
        buffer.append(System.getProperty("line.separator"));
        buffer.append("tdirectory_status = " + connectivityValidator.getCGBEDeviceStatus());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("redswan_status = " + connectivityValidator.getRedswanDeviceStatus());
        buffer.append(System.getProperty("line.separator"));

        /* t-base */
        buffer.append(System.getProperty("line.separator"));
        buffer.append("[t-base]");
        buffer.append(System.getProperty("line.separator"));

        // With no SUID and no version, [t-base] holds only the rootpa line.
        if (null != suid) {
            buffer.append("suid = " + suid);
            buffer.append(System.getProperty("line.separator"));
        }
        if (null != version) {
            buffer.append("product_id = " + version.productId());
            buffer.append(System.getProperty("line.separator"));
            versionBundle = version.version();
            // Same Bundle keys and formatting as the API card, one key per line.
            buffer.append("mci = " + Utils.genMCVersion(versionBundle.getInt("MCI")));
            buffer.append(System.getProperty("line.separator"));
            buffer.append("so = " + Utils.genMCVersion(versionBundle.getInt("SO")));
            buffer.append(System.getProperty("line.separator"));
            buffer.append("mclf = " + Utils.genMCVersion(versionBundle.getInt("MCLF")));
            buffer.append(System.getProperty("line.separator"));
            buffer.append("container = " + Utils.genMCVersion(versionBundle.getInt("CONT")));
            buffer.append(System.getProperty("line.separator"));
            buffer.append("mc_config = " + Utils.genMCVersion(versionBundle.getInt("MCCONF")));
            buffer.append(System.getProperty("line.separator"));
            buffer.append("tl_api = " + Utils.genMCVersion(versionBundle.getInt("TLAPI")));
            buffer.append(System.getProperty("line.separator"));
            buffer.append("dr_api = " + Utils.genMCVersion(versionBundle.getInt("DRAPI")));
            buffer.append(System.getProperty("line.separator"));
            buffer.append("cmp = " + Utils.genMCVersion(versionBundle.getInt("CMP")));
            buffer.append(System.getProperty("line.separator"));
        }

        // Printed outside the version check, unlike the API card, so the dump always has a rootpa
        // entry.
        buffer.append("rootpa = " + sppaValidator.getRootPAVersion());
        buffer.append(System.getProperty("line.separator"));

        /* normal_world */
        buffer.append(System.getProperty("line.separator"));
        buffer.append("[normal_world]");
        buffer.append(System.getProperty("line.separator"));
        // Each entry ends with a line separator here, so the blank line before [system_ta] follows
        // directly.
        buffer
                .append("mcdriverdaemon = " + nwdValidator.hasValidMcDrvDaemon())
                .append(System.getProperty("line.separator"))
                .append("mcdriverdaemon_permissions = " + nwdValidator.getMcDrvDaemonPermissions())
                .append(System.getProperty("line.separator"))
                .append("libmcclient = " + nwdValidator.hasLibMcClient())
                .append(System.getProperty("line.separator"))
                .append("libTeeClient = " + nwdValidator.hasLibTeeClient())
                .append(System.getProperty("line.separator"))
                .append("libmcregistry = " + nwdValidator.hasLibMcRegistry())
                .append(System.getProperty("line.separator"))
                .append("libcurl = " + nwdValidator.hasLibcurl())
                .append(System.getProperty("line.separator"))
                .append("libcommonpawrapper = " + nwdValidator.hasLibcommonpawrapper())
                .append(System.getProperty("line.separator"))
                .append("tui = " + nwdValidator.hasTUI())
                .append(System.getProperty("line.separator"))
                .append("tui_daemon = " + nwdValidator.getTUIDaemonProcessStatus())
                .append(System.getProperty("line.separator"))
                .append("tui_driver = " + nwdValidator.getTUIDriverPermissions())
                .append(System.getProperty("line.separator"));

        buffer.append(System.getProperty("line.separator"));
        buffer.append("[system_ta]");
        buffer.append(System.getProperty("line.separator"));
        // Same three labelled NWd checks as the TEE Files card.
        buffer.append("07010000000000000000000000000000 = " + nwdValidator.hasCMTL());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("070b0000000000000000000000000000 = " + nwdValidator.hasDRMTA());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("07050500000000000000000000000000 = " + nwdValidator.hasSecureStorageTA());
        buffer.append(System.getProperty("line.separator"));

        /* files_permissions */
        buffer.append(System.getProperty("line.separator"));
        buffer.append("[files_permissions]");
        buffer.append(System.getProperty("line.separator"));

        /* mcregistry */
        buffer.append("mcregistry = " + filesValidator.hasValidMcRegistryPermissions());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("mcregistry_location = " + filesValidator.getMcRegistryLocation());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("mcregistry_permissions = " + filesValidator.getMcRegistryPermissions());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("mcregistry_content = ");
        buffer.append(System.getProperty("line.separator"));
        // Joined with single spaces into one line, as on the card. The separator below ends that
        // line.
        for (String line : filesValidator.getDataAppMcRegistryContent()) {
            buffer.append(line);
            buffer.append(" ");
        }
        buffer.append(System.getProperty("line.separator"));

        /* system_mcregistry */
        buffer.append("system_mcregistry = " + filesValidator.hasValidMcSystemRegistryPermissions());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("system_mcregistry_location = " + filesValidator.getSystemMcRegistryLocation());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("system_mcregistry_permissions = " + filesValidator.getMcSystemRegistryPermissions());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("system_mcregistry_content = ");
        buffer.append(System.getProperty("line.separator"));
        // No separator follows this loop directly. The one below ends the content line before the
        // mcsockets entries.
        for (String line : filesValidator.getSystemMcRegistryContent()) {
            buffer.append(line);
            buffer.append(" ");
        }

        /* mcsockets  */
        buffer.append(System.getProperty("line.separator"));
        buffer.append("mcsockets = " + filesValidator.hasValidMcSocketsPermissions());
        buffer.append(System.getProperty("line.separator"));
        // The true argument matches the card's call, so the card and the dump show the same socket
        // permission text.
        buffer.append("mcsockets_permissions = " + filesValidator.getMcSocketsPermissions(true));
        buffer.append(System.getProperty("line.separator"));

        /* selinux */
        buffer.append(System.getProperty("line.separator"));
        buffer.append("[selinux]");
        buffer.append(System.getProperty("line.separator"));
        buffer.append("available = " + selinuxValidator.hasSELinuxBuiltIn());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("enforcing = " + selinuxValidator.hasSELinuxEnforcing());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("version = " + selinuxValidator.getSELinuxVersion());
        buffer.append(System.getProperty("line.separator"));
        // These two SELinux results appear only in the dump, not on the card.
        buffer.append("preventing_tci = " + selinuxValidator.hasSELinuxPreventingTCI());
        buffer.append(System.getProperty("line.separator"));
        buffer.append("policy_update_deployed = " + selinuxValidator.hasSELinuxTalnobexPolicy());
        buffer.append(System.getProperty("line.separator"));

        /* apps_contexts */
        buffer.append(System.getProperty("line.separator"));
        // Both context listings are appended as single values after their own blank lines.
        buffer.append("apps_contexts = " + selinuxValidator.getSelinuxAppContexts());
        buffer.append(System.getProperty("line.separator"));
        /* files_contexts */
        buffer.append(System.getProperty("line.separator"));
        buffer.append("files_contexts = " + selinuxValidator.getSelinuxFilesContext());
        buffer.append(System.getProperty("line.separator"));
        buffer.append(System.getProperty("line.separator"));
        // The text ends with two line separators, because a blank line follows the files_contexts
        // entry.
        return buffer.toString();
    }
}
