package com.valdador.pwfl.audit.formatter;

/**
 * Details of a file checked out from a task's documents (form/documents/checkOut): as from the archive, the
 * request names the file by "fileId".
 */
public class CheckoutFileFromProcessFormatter extends CheckoutFileFromArchiveFormatter {
}
