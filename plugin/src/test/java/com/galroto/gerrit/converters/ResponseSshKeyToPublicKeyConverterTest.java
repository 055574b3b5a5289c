/*
 * Unit test that the converter turns one authorized-keys text holding an RSA and an ECDSA key,
 * joined by a space and not a newline, into two public keys in the order of the text.
 */
package com.galroto.gerrit.converters;

import static com.google.common.truth.Truth.assertThat;

import com.galroto.gerrit.teamforge.Response;
import com.google.common.collect.Lists;

import java.security.PublicKey;
import java.util.List;

import org.junit.Test;

public class ResponseSshKeyToPublicKeyConverterTest {
  /**
   * Both are complete authorized-keys entries with a comment after the key, and this comment holds
   * a space. The converter must therefore find where one entry ends and the next key type begins.
   */
  private static final String ECDSA = "ecdsa-sha2-nistp256 AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBPWsk+GuypcvcGnURL2qNZB7QH3GM4kx1H5DjkY61L/rLePQcYSVYy2eal3BDpr/CdnxtkwN/EusCCiuNFTPTWU= alice ssh-laptop";
  private static final String RSA = "ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAAAgQDH5+u0nUnhkEi1pasDv63fgcUq/ggPDq1h98Ty4WW/uAIdnEVoh23FniMKghCA6Iden0TzusrEeJdOI3CLf2tBrOLGQjscwpKpFQ1kaiTRfSofx4JXj4AXFaklHF4BuJwQ9DvqxPYGnG8Y5zyBLu93UlJnSNcxmQ/xKwXsNX9LMQ== alice@example.com";

  @Test
  public void everyKeyOfTheAuthorizedKeysTextIsParsed() {
    ResponseSshKeyToPublicKeyConverter converter =
        new ResponseSshKeyToPublicKeyConverter(new StringToPublicKeyConverter());
    List<PublicKey> keys = Lists.newArrayList(
        converter.convert(Response.withPayload(RSA + " " + ECDSA + "\n")));
    assertThat(keys).hasSize(2);
    assertThat(keys.get(0).getAlgorithm()).isEqualTo("RSA");
    // Java reports elliptic-curve keys under the algorithm name EC, not ECDSA.
    assertThat(keys.get(1).getAlgorithm()).isEqualTo("EC");
  }
}
