/*
 * Reads a workbook from the file named by the first argument, encrypts it with the second argument
 * as the password, and writes the encrypted bytes to the path in the third argument.
 */
package com.obvetix.cbt.general.excel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 示例：args = 输入文件（.xls 或 .xlsx） 密码 输出文件
 */
public class ExcelEncryptsExample {

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream(args[0])) {
            Workbook workbook = WorkbookFactory.create(in);
            // The encrypted stream closes in its own try block before the input file closes, and
            // REPLACE_EXISTING overwrites any file already at the output path.
            try (InputStream encrypted = ExcelEncrypts.encrypt(workbook, args[1])) {
                Files.copy(encrypted, Paths.get(args[2]), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
