/*
 * Holds the report file path and the PEM certificate authority that the enrollment checks pin. The
 * path is computed once, when the class loads, from the shared storage directory the platform
 * reports at that moment.
 */
package com.talnobex.ota.checker.utils;

import android.os.Environment;

import java.io.File;

public class Constants {

    /** The report that MainValidator writes at every refresh, on the device's shared storage. */
    public static final String DEFAULT_DUMP_FILE =
            new File(Environment.getExternalStorageDirectory(), "ota_checker_report.txt").getPath();

    /** The CA that ConnectivityValidator pins for the enrollment servers (PEM). */
    private static final String CA_SSL_CERT_PEM =
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIDQzCCAiugAwIBAgIUf3YbQAOeji1KP21U/W14gOdChfgwDQYJKoZIhvcNAQEL\n" +
            "BQAwKTEnMCUGA1UEAwweT1RBIENoZWNrZXIgZW5yb2xsbWVudCB0ZXN0IENBMB4X\n" +
            "DTI2MTIxNzE5MTgwOVoXDTM2MTIxNDE5MTgwOVowKTEnMCUGA1UEAwweT1RBIENo\n" +
            "ZWNrZXIgZW5yb2xsbWVudCB0ZXN0IENBMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8A\n" +
            "MIIBCgKCAQEAw8TJVhJK7ar9RxexVHgUP8BbD+NbiztiQWyAn82yPjIOqjRNnl+0\n" +
            "bIZSfGSMx9IaLn6v3UtPbGVlyFzUuniazP49bJpopzzgqe+OWnyUcaTlX9LEDFIY\n" +
            "AWpf75WeJUxOZtBOeQsRgSPEAwVjOBW5WpGQ6vQOdq3Z+jIaUhDBO5PHzj74stg6\n" +
            "O6VjBsdhqEi7z3TCJJyPHQHcEeDdndb/Bgn1gtPXqPYTxDKADKNi9nxgZcsKBqof\n" +
            "ZTWEdH/RF7qpsVyIqhJedNhMTkRR7R/LQlplzXSPu6Gt/NV2xRIlpZc+Xt3t4DaJ\n" +
            "kxA5m4w/XmUhrI7W0biwLTVWkW5sBgeQjQIDAQABo2MwYTAdBgNVHQ4EFgQUZIsc\n" +
            "+WjIfHq8A2IOlfXSfkVDrzowHwYDVR0jBBgwFoAUZIsc+WjIfHq8A2IOlfXSfkVD\n" +
            "rzowDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAQYwDQYJKoZIhvcNAQEL\n" +
            "BQADggEBABUGdwIEVQTTT5QY2EfKN7p/npnlw5ZxtiDf72QFCA8baU7Xl6tnxsSp\n" +
            "7xIFfc04ek/GsvqqBTUe7UNE5pp51FirhbTZyMUBtw4QBlaEhk8sah1zuESdks7Z\n" +
            "qgcMKZpv6DnHT3SvG+AJvl80KtPx09AZWgbD6ddhnhqd/fHGP5zCKtZLX6hMrOUf\n" +
            "go/DlA4lQVBNajhiAIbCoQlznJ41PtTXMePq5FZw+HiCkbnKu+MWIv8vtb++/P9b\n" +
            "ceUqh0YlpQw4B4VHc+CSpVOgM92D3DPxB8UHMZOgn7vNvTcvOA+M9TffyuQwiuar\n" +
            "WzgsCQ97fDXmrGa2Xy5Dunm441h4c9g=\n" +
            "-----END CERTIFICATE-----\n";

    /**
     * Returns the PEM text as bytes in the platform default charset; PEM is plain ASCII, so the
     * charset does not change the result. Each call builds a new array, so a caller may change the
     * array without affecting later calls.
     */
    public static byte[] CA_SSL_CERT() {
        return CA_SSL_CERT_PEM.getBytes();
    }
}
