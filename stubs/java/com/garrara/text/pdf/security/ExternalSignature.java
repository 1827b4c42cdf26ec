/*
 * Stand-in: the PDF library's (iText's) ExternalSignature interface, which is not used here.
 * CertInfo only holds a reference of this type and calls nothing on it.
 */
package com.garrara.text.pdf.security;

public interface ExternalSignature {
}
