/*
 * Checks that ExcelEncrypts.encrypt returns password-protected bytes for both .xlsx and .xls
 * workbooks, and that unsupported workbook types are refused with fixed messages. Encrypted .xlsx
 * output is opened as an OLE2 file system and read back through its Decryptor. Encrypted .xls
 * output is read back through the per-thread Biff8EncryptionKey password. withCell writes and cell
 * reads the single string at sheet 0, row 0, column 0, so each test can check the content after
 * decryption.
 */
package com.obvetix.cbt.general.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ExcelEncryptsTest {

    /**
     * Adds a new first sheet holding value in A1 and returns the same workbook, so a test can
     * build it inline.
     */
    private static <W extends Workbook> W withCell(W workbook, String value) {
        workbook.createSheet().createRow(0).createCell(0).setCellValue(value);
        return workbook;
    }

    /**
     * Throws NullPointerException if the sheet has no row 0 or no cell 0, and expects A1 to hold a
     * string.
     */
    private static String cell(Workbook workbook) {
        return workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue();
    }

    @Test
    public void xlsxOpensOnlyWithPassword() throws Exception {
        // The in-memory XSSFWorkbook and the streaming SXSSFWorkbook must both give the same kind
        // of encrypted container.
        for (Workbook workbook : new Workbook[] {withCell(new XSSFWorkbook(), "x"), withCell(new SXSSFWorkbook(), "x")}) {
            // The EncryptionInfo read from this file system picks the matching Decryptor.
            POIFSFileSystem fs = new POIFSFileSystem(ExcelEncrypts.encrypt(workbook, "secret"));
            Decryptor decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
            // The wrong password must fail before the right one passes, and the data stream is
            // read only after that successful check.
            assertFalse(decryptor.verifyPassword("wrong"));
            assertTrue(decryptor.verifyPassword("secret"));
            assertEquals("x", cell(new XSSFWorkbook(decryptor.getDataStream(fs))));
        }
    }

    @Test
    public void xlsOpensOnlyWithPassword() throws Exception {
        // two in a row on one thread, with other passwords, before either is read
        byte[][] encrypted = {
            IOUtils.toByteArray(ExcelEncrypts.encrypt(withCell(new HSSFWorkbook(), "a"), "p1")),
            IOUtils.toByteArray(ExcelEncrypts.encrypt(withCell(new HSSFWorkbook(), "b"), "p2"))};
        for (int i = 0; i < 2; i++) {
            byte[] bytes = encrypted[i];
            // With no password set, opening must fail, which shows the bytes are really encrypted.
            assertThrows(EncryptedDocumentException.class, () -> new HSSFWorkbook(new ByteArrayInputStream(bytes)));
            // The password is set for this thread only: i = 0 gives p1 for cell "a", and i = 1
            // gives p2 for cell "b".
            Biff8EncryptionKey.setCurrentUserPassword("p" + (i + 1));
            try {
                assertEquals(i == 0 ? "a" : "b", cell(new HSSFWorkbook(new ByteArrayInputStream(bytes))));
            } finally {
                // The password is cleared in finally so it does not carry over into later reads on
                // this thread.
                Biff8EncryptionKey.setCurrentUserPassword(null);
            }
        }
    }

    @Test
    public void wrongWorkbookTypesAreRefused() {
        // This proxy answers every call with null and is none of the POI workbook classes, so
        // encrypt has no branch for it.
        Workbook unknown = (Workbook) Proxy.newProxyInstance(Workbook.class.getClassLoader(),
                new Class<?>[] {Workbook.class}, (proxy, method, args) -> null);
        assertEquals("unknown type",
                assertThrows(RuntimeException.class, () -> ExcelEncrypts.encrypt(unknown, "p")).getMessage());
        // v7Encrypt accepts only the XML workbook classes and v3Encrypt only HSSFWorkbook, and
        // each refuses the other type with its own message.
        assertEquals("only support XSSFWorkbook or SXSSFWorkbook",
                assertThrows(RuntimeException.class, () -> ExcelEncrypts.v7Encrypt(new HSSFWorkbook(), "p")).getMessage());
        assertEquals("only support HSSFWorkbook",
                assertThrows(RuntimeException.class, () -> ExcelEncrypts.v3Encrypt(new XSSFWorkbook(), "p")).getMessage());
    }
}
