// Stand-in for the vendor toolkit interface cfca.sadk.lib.crypto.Session,
// written for this project.
package cfca.sadk.lib.crypto;

/**
 * A session on a crypto library, handed to the signing and PKCS#7 classes. The stand-in has one
 * implementation, the software library {@link cfca.sadk.lib.crypto.bcsoft.BCSoftLib}.
 */
public interface Session {
}
