/*
 * Turns one line of SSH public key text, such as "ssh-rsa AAAAB3... user@host", into a PublicKey.
 * It Base64-decodes the second space-separated field and reads it with the SSHD buffer. Each of
 * the three caught parse failures is logged at info level and yields absent.
 */
package com.galroto.gerrit.converters;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.security.PublicKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.util.buffer.BufferException;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.eclipse.jgit.lib.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringToPublicKeyConverter implements Function<String, Optional<PublicKey>> {
  private static final Logger LOG = LoggerFactory.getLogger(StringToPublicKeyConverter.class);

  @Override
  public Optional<PublicKey> apply(String input) {
    String key = getKey(input);
    if (!Strings.isNullOrEmpty(key)) {
      byte[] bin = Base64.decodeBase64(Constants.encodeASCII(key));
      // A failure in any of the catches below falls through to the absent result at the end.
      try {
        return Optional.of(new ByteArrayBuffer(bin).getRawPublicKey());
      } catch (BufferException e) {
        LOG.info("Cannot parse key: {}", input);
      } catch (SshException e) {
        LOG.info("Cannot parse key: {}", input);
      } catch (IllegalStateException e) {
        LOG.info("Cannot parse key: {}", input);
      }
    }
    return Optional.absent();
  }

  private String getKey(String input) {
    // A null input throws here. Input without a space, e.g. "AAAA", gives one part and so an empty
    // key, which apply turns into absent.
    String[] parts = input.split(" ");
    if (parts.length < 2) {
      return "";
    }
    return parts[1];
  }
}
