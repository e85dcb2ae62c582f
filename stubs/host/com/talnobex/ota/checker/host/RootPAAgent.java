/*
 * Stand-in for the device's RootPA agent (package com.gd.mobicore.pa), a device part that cannot
 * be had here. Its binder answers the provisioning interface with the values of a properties file
 * (stubs/rootpa.properties: versionName, suid as 32 hex digits, product_id, and the version numbers
 * MCI ... CMP), and install() does the host's part of putting the agent on Robolectric's device.
 */
package com.talnobex.ota.checker.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.gd.mobicore.pa.ifc.CommandResult;
import com.gd.mobicore.pa.ifc.RootPAServiceIfc;
import com.gd.mobicore.pa.ifc.SPID;
import com.gd.mobicore.pa.ifc.SUID;
import com.gd.mobicore.pa.ifc.Version;
import com.talnobex.ota.checker.utils.Utils;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class RootPAAgent extends RootPAServiceIfc.Stub {

    public static final String PACKAGE = "com.gd.mobicore.pa";
    public static final String ACTION = "com.gd.mobicore.pa.service.PROVISIONING_SERVICE";
    static final String[] VERSION_KEYS = {"MCI", "SO", "MCLF", "CONT", "MCCONF", "TLAPI", "DRAPI", "CMP"};

    private final Properties values;

    public RootPAAgent(Properties values) {
        this.values = values;
    }

    public static RootPAAgent load(String path) throws IOException {
        Properties values = new Properties();
        try (Reader in = new FileReader(path)) {
            values.load(in);
        }
        return new RootPAAgent(values);
    }

    /**
     * Installs the agent's package and provisioning service, and hands this binder to their binds.
     * As on a device, unbinding does not call the client's onServiceDisconnected.
     */
    public void install(Application application) throws PackageManager.NameNotFoundException {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = values.getProperty("versionName");
        shadowOf(application.getPackageManager()).installPackage(info);

        ComponentName service = new ComponentName(PACKAGE, PACKAGE + ".service.RootPAService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(application.getPackageManager()).addIntentFilterForService(service, new IntentFilter(ACTION));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(service), service, this);
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Override
    public CommandResult getVersion(Version version) {
        String productId = values.getProperty("product_id");
        if (productId == null) {
            return new CommandResult(CommandResult.ROOTPA_ERROR_INTERNAL);
        }
        Bundle numbers = new Bundle();
        for (String key : VERSION_KEYS) {
            numbers.putInt(key, Integer.decode(values.getProperty(key, "0")));
        }
        version.setProductId(productId);
        version.setVersion(numbers);
        return new CommandResult(CommandResult.ROOTPA_OK);
    }

    @Override
    public CommandResult getDeviceId(SUID suid) {
        byte[] bytes = Utils.convertHexStringToByteArray(values.getProperty("suid", ""));
        if (bytes == null) {
            return new CommandResult(CommandResult.ROOTPA_ERROR_INTERNAL);
        }
        suid.setSuid(bytes);
        return new CommandResult(CommandResult.ROOTPA_OK);
    }

    @Override
    public CommandResult doProvisioning(int uid, SPID spid) {
        return new CommandResult(CommandResult.ROOTPA_OK);
    }
}
