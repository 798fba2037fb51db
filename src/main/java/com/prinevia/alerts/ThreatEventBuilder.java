/*
 * Builds zIPSEvent protobuf messages that wrap a threat-detected record marked as simulated. One
 * path takes only a threat number. The other uses the chained setters to add network addresses,
 * which buildNetworkAttackEvent reads from the instance, so the setters must run first.
 */
package com.prinevia.alerts;

import com.prinevia.zips.zcloud.ZipsZcloud;

public class ThreatEventBuilder {

  /**
   * Read only by buildNetworkAttackEvent, and null until its setter runs.
   */
  private String attackerIp;
  private String attackerMac;
  private String gwMac;
  private String gwIp;

  public static ThreatEventBuilder create() {
    return new ThreatEventBuilder();
  }

  /**
   * Builds a simulated threat-detected event for the given threat type.
   */
  public static ZipsZcloud.zIPSEvent buildThreatEvent(int threatType) {
    ZipsZcloud.zEventThreatDetected threatDetected =
        ZipsZcloud.zEventThreatDetected.newBuilder()
            .setType(ZipsZcloud.threat_type.valueOf(threatType))
            .setSimulated(true)
            .build();

    return ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build();
  }

  public ThreatEventBuilder setAttackerIp(String attackerIp) {
    this.attackerIp = attackerIp;
    return this;
  }

  public ThreatEventBuilder setAttackerMac(String attackerMac) {
    this.attackerMac = attackerMac;
    return this;
  }

  /**
   * Copies the four stored addresses into a network-attack record and nests it in the threat.
   * Generated protobuf string setters throw on null, so all four setters must be called
   * beforehand.
   */
  public ZipsZcloud.zIPSEvent buildNetworkAttackEvent(int threatType) {
    ZipsZcloud.zEventThreatDetected.zNetworkAttack zNetworkAttack =
        ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder()
            .setAttackerIp(attackerIp)
            .setAttackerMac(attackerMac)
            .setGwMac(gwMac)
            .setGwIp(gwIp)
            .build();

    ZipsZcloud.zEventThreatDetected threatDetected =
        ZipsZcloud.zEventThreatDetected.newBuilder()
            .setType(ZipsZcloud.threat_type.valueOf(threatType))
            .setNetworkThreat(zNetworkAttack)
            .setSimulated(true)
            .build();

    return ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(threatDetected).build();
  }

  public ThreatEventBuilder setGatewayMac(String gatewayMac) {
    this.gwMac = gatewayMac;
    return this;
  }

  public ThreatEventBuilder setGatewayIp(String gatewayIp) {
    this.gwIp = gatewayIp;
    return this;
  }
}
