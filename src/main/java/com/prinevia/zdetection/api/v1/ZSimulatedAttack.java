package com.prinevia.zdetection.api.v1;

/**
 * The addresses a simulated network attack reports (see ZDetectionTester).
 */
public interface ZSimulatedAttack {
    String getIp();

    String getMac();

    String getGatewayIP();

    String getGatewayMAC();
}
