/*
 * Deletes old files from the cache folder under the application directory, passing
 * ConstantUtil.CACHE_FILE_MAX_DAY as the limit to FileUtils.deleteFolderOldFile. Each run does one
 * pass and returns.
 */
package com.wellano.plugin.print.service.processor;

import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.print.util.ConstantUtil;
import com.wellano.plugin.print.util.FileUtils;

import java.io.File;

public class ClearCacheProcessor implements Runnable {

    public ClearCacheProcessor() { }

    @Override
    public void run() {
        clearCacheFile();
    }

    private void clearCacheFile() {
        String folderPath = new File(PropertiesUtils.applicationDirectory(), "cache/").getAbsolutePath();
        FileUtils.deleteFolderOldFile(folderPath, ConstantUtil.CACHE_FILE_MAX_DAY);
    }

}
