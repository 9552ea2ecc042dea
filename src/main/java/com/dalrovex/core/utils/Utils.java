package com.dalrovex.core.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Utils {

    /**
     * Path loss exponent of free space; indoors the signal is weaker, which reads as farther.
     */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private Utils() {
    }

    public static String getStringFromFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Log-distance path loss model. A beacon's txPower is its rssi at 1 meter, so an rssi equal
     * to the txPower gives 1 meter and every 20 dB less multiplies the distance by 10.
     *
     * @param txPower the rssi at 1 meter
     * @param rssi the measured rssi
     * @return the distance in meters
     */
    public static float calculateDistance(int txPower, float rssi) {
        return (float) Math.pow(10.0, (txPower - rssi) / (10.0 * PATH_LOSS_EXPONENT));
    }
}
