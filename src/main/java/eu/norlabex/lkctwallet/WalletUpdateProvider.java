/*
 * Inherits all FileProvider behavior unchanged under a distinct class name.
 */
package eu.norlabex.lkctwallet;

import androidx.core.content.FileProvider;

public final class WalletUpdateProvider extends FileProvider {}
