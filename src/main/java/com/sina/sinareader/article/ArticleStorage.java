/*
 * Decides where article bodies, article images, launch images and the HTML template are stored,
 * and reads and writes bodies and the template there. The constructor picks app-specific external
 * directories when external storage is mounted. If those are null it uses a path under the public
 * external root, and if a directory can't be created it uses internal storage; the html directory
 * is always internal. File names for ids and URLs come from FileNameUtils.toFileName. saveBody
 * caps the body cache by removing the oldest files before writing, and the readers return contents
 * with line breaks removed.
 */
package com.sina.sinareader.article;

import android.os.Environment;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinavideo.util.FileNameUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ArticleStorage {

    public File articleBodyDir;

    public File articleImgDir;

    public File launchImgDir;

    public File htmlDir;

    public ArticleStorage() {
        SinaReaderApp app = SinaReaderApp.getInstance();
        String filesDirPath = app.getFilesDir().getPath();

        // External directories are only tried when the storage state is exactly MEDIA_MOUNTED.
        boolean sd = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (sd) {
            articleBodyDir = app.getExternalFilesDir("article_body");

            articleImgDir = app.getExternalFilesDir("article_img");
            launchImgDir = app.getExternalFilesDir("launch_img");

            // getExternalFilesDir can return null; the path Android/data/<package>/files/<name> is
            // then built under the public external root.
            if (articleBodyDir == null) {
                articleBodyDir = Environment
                        .getExternalStoragePublicDirectory("/Android/data" + File.separator
                                + app.getPackageName() + File.separator + "files" + File.separator
                                + "article_body");
            }
            if (articleImgDir == null) {
                articleImgDir = Environment
                        .getExternalStoragePublicDirectory("/Android/data" + File.separator
                                + app.getPackageName() + File.separator + "files" + File.separator
                                + "article_img");
            }
            if (launchImgDir == null) {
                launchImgDir = Environment.getExternalStoragePublicDirectory("/Android/data"
                        + File.separator + app.getPackageName() + File.separator + "files"
                        + File.separator + "launch_img");
            }
        } else {
            articleBodyDir = new File(filesDirPath + File.separator + "article_body");
            articleImgDir = new File(filesDirPath + File.separator + "article_img");
            launchImgDir = new File(filesDirPath + File.separator + "launch_img");
        }
        // The template directory is always internal storage, whatever the external state.
        htmlDir = new File(filesDirPath + File.separator + "html");
        if (!htmlDir.exists()) {
            htmlDir.mkdirs();
        }
        // fall back to internal storage when a directory cannot be created
        if (!articleBodyDir.exists()) {
            // The internal fallback is used only when mkdirs fails; its own mkdirs result is not
            // checked.
            if (!articleBodyDir.mkdirs()) {
                articleBodyDir = new File(filesDirPath + File.separator
                        + "article_body");
                articleBodyDir.mkdirs();
            }
        }
        if (!articleImgDir.exists()) {
            if (!articleImgDir.mkdirs()) {
                articleImgDir = new File(filesDirPath + File.separator + "article_img");
                articleImgDir.mkdirs();
            }
        }
        if (!launchImgDir.exists()) {
            if (!launchImgDir.mkdirs()) {
                launchImgDir = new File(filesDirPath + File.separator + "launch_img");
                launchImgDir.mkdirs();
            }
        }
    }

    /**
     * Recreates the directory if it was removed after construction, so callers always get an
     * existing parent.
     */
    private File getBodyDir() {
        File dir = articleBodyDir;
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public final File getBodyFile(String articleId) throws IOException {
        File dir = getBodyDir();
        String fileName = FileNameUtils.toFileName(articleId);
        return new File(dir, fileName);
    }

    /**
     * Before a new file is added, files are deleted while 500 or more remain. Each pass scans
     * every name and deletes the one with the smallest lastModified. For example, 500 files become
     * 499, and the new body makes 500 again.
     */
    public final void saveBody(String articleId, String body) throws IOException {
        File dir = getBodyDir();
        String[] fileList = dir.list();
        if (null != fileList && fileList.length > 0) {
            // keep fewer than 500 cached bodies by deleting the least recently modified
            while (fileList.length >= 500) {
                // Paths are built from articleBodyDir, the same directory that getBodyDir
                // returned.
                File min = new File(articleBodyDir.getAbsolutePath() + File.separator
                        + fileList[0]);
                for (int i = 1; i < fileList.length; i++) {
                    File cur = new File(articleBodyDir.getAbsolutePath() + File.separator
                            + fileList[i]);
                    if (cur.lastModified() < min.lastModified()) {
                        min = cur;
                    }
                }
                min.delete();
                fileList = dir.list();// 这里重新获取一遍
            }
        }
        File file = getBodyFile(articleId);

        // An existing file is never overwritten, so the first saved body for an id is kept. Write
        // errors are printed and swallowed, which can leave an empty file behind from
        // createNewFile.
        if (!file.exists()) {
            file.createNewFile();

            FileWriter writer = null;

            try {
                writer = new FileWriter(file);
                writer.write(body);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A missing file raises FileNotFoundException after printing. readLine drops line terminators,
     * so lines are joined with no separator, and bytes are decoded with the platform default
     * charset.
     */
    public final String readBody(String articleId) throws IOException {
        File file = getBodyFile(articleId);

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        String body = null;

        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            reader = new BufferedReader(isr);

            String line;
            StringBuffer buf = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
            body = buf.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The raw stream is closed first, then the reader chain; close failures are only
            // printed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                if (isr != null) {
                    isr.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return body;
    }

    public final File getTemplateFile() throws IOException {
        File dir = htmlDir;
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "template.html");
    }

    /**
     * Reads template.html from htmlDir if it exists, otherwise the bundled asset of the same name.
     * Line breaks are dropped the same way as in readBody.
     */
    public final String readTemplate() throws IOException {
        InputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        String body = null;

        try {
            File file = getTemplateFile();

            if (file.exists()) {
                fis = new FileInputStream(file);
            } else {
                fis = SinaReaderApp.getInstance().getAssets().open("template.html");
            }

            isr = new InputStreamReader(fis);
            reader = new BufferedReader(isr);

            String line;
            StringBuffer buf = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
            body = buf.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                if (isr != null) {
                    isr.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return body;
    }

    public final File getImageDir() {
        File dir = articleImgDir;
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Unlike getImageFile, this builds the path without creating the directory.
     */
    public final String getImagePath(String url) {
        return articleImgDir.getAbsolutePath() + File.separator
                + FileNameUtils.toFileName(url);
    }

    public final File getImageFile(String url) throws IOException {
        File dir = getImageDir();
        String fileName = FileNameUtils.toFileName(url);
        return new File(dir, fileName);
    }

    public final File getLaunchImageDir() {
        File dir = launchImgDir;
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public final File getLaunchImageFile(String url) {
        File dir = getLaunchImageDir();
        String fileName = FileNameUtils.toFileName(url);
        return new File(dir, fileName);
    }
}
