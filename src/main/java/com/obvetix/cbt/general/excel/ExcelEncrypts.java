/*
 * Turns a POI workbook into an in-memory, password-protected spreadsheet stream. encrypt picks a
 * path by the workbook's runtime type. The .xlsx path serialises the workbook, feeds those bytes
 * through an agile Encryptor into a new POIFS container and returns that container. The .xls path
 * serialises the workbook, re-reads it as HSSF and writes it again while POI's per-thread password
 * is set. Both paths write and then close the caller's workbook before encrypting.
 */
package com.obvetix.cbt.general.excel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel加密，支持v3（.xls）和v7（.xlsx）
 */
public class ExcelEncrypts {

    /**
     * 所有版本加密
     */
    static InputStream encrypt(Workbook  workbook, String password) throws InvalidFormatException, GeneralSecurityException, IOException {
        // SXSSF streaming workbooks also produce .xlsx packages, so they share the v7 path with
        // XSSF.
        if (workbook instanceof  XSSFWorkbook || workbook instanceof   SXSSFWorkbook) {
            return  v7Encrypt(workbook,  password);
        } else if(workbook instanceof  HSSFWorkbook) {
            return  v3Encrypt(workbook,  password);
        } else {
            // Any other Workbook implementation ends here, and so does null, because instanceof is
            // false for null.
            throw  new RuntimeException("unknown type");
        }
    }


    /**
     * v7版本加密 .xlsx
     */
    static InputStream  v7Encrypt(Workbook workbook, String password) throws IOException, GeneralSecurityException, InvalidFormatException {

        // v7Encrypt repeats the type check because it can also be called directly, not only
        // through encrypt.
        if (!(workbook instanceof XSSFWorkbook || workbook instanceof SXSSFWorkbook)) {
            throw new RuntimeException("only support XSSFWorkbook or SXSSFWorkbook");
        }

        // 将生成的文档，暂时先保存在内存里
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(4096);
        // The workbook must still be open here, since it is closed right after this write.
        workbook.write(outputBuffer);
        // 关闭workbook
        workbook.close();
        // 构建输入流
        InputStream inputBuffer = new ByteArrayInputStream(outputBuffer.toByteArray());
        // 创建POI加密文件系统
        try(POIFSFileSystem fileSystem = new POIFSFileSystem()) {
            EncryptionInfo info = new EncryptionInfo(EncryptionMode.agile);
            Encryptor enc = info.getEncryptor();
            // The password is confirmed before getDataStream is called, so the encryptor has its
            // key when the data stream is opened.
            enc.confirmPassword(password);
            // 将文档，先存为加密的包
            try(OPCPackage opcPackage = OPCPackage.open(inputBuffer); OutputStream os = enc.getDataStream(fileSystem)) {
                // The try-with-resources closes os before writeFilesystem runs, so the encrypted
                // package is complete in fileSystem when it is dumped.
                opcPackage.save(os);
            }
            // 转存为字节数组
            outputBuffer.reset();
            fileSystem.writeFilesystem(outputBuffer);
        }
        // 创建新流
        return new ByteArrayInputStream(outputBuffer.toByteArray());

    }

    /**
     * v3版本加密 .xls
     */
    static InputStream  v3Encrypt(Workbook workbook, String password) throws IOException, GeneralSecurityException, InvalidFormatException {
        if (!(workbook instanceof  HSSFWorkbook)) {
            throw new RuntimeException("only support HSSFWorkbook");
        }

        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(4096);
        workbook.write(outputBuffer);
        workbook.close();


        // The HSSF write below reads this password from POI's per-thread key, so it has to be set
        // before that write; the first write above ran without it and stays unencrypted, as the
        // key is cleared again once the encrypted write is done, also when it throws.
        Biff8EncryptionKey.setCurrentUserPassword(password);
        try {
            // The plain .xls bytes are copied into a fresh POIFS, so the buffer can be reset and
            // reused for the encrypted output.
            POIFSFileSystem fileSystem = new POIFSFileSystem(new ByteArrayInputStream(outputBuffer.toByteArray()));
            // The true argument keeps the file system's other nodes when the workbook is loaded.
            HSSFWorkbook hssfWorkbook = new HSSFWorkbook(fileSystem.getRoot(), true);
            outputBuffer.reset();
            hssfWorkbook.write(outputBuffer);
        } finally {
            Biff8EncryptionKey.setCurrentUserPassword(null);
        }
        // The returned stream holds only the bytes from the password-set write.
        return  new ByteArrayInputStream(outputBuffer.toByteArray());

    }


}
