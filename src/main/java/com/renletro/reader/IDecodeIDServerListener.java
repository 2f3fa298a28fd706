/*
 * Declares no methods, so implementing it only adds the type.
 */
package com.renletro.reader;

public interface IDecodeIDServerListener {
}
