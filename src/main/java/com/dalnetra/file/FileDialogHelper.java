/*
 * Lets the user pick or create a .txt file in a Pos folder on external storage. In mode 1 it then
 * sends the file name to a BTService handler; in mode 2 it reads the file on a background thread
 * and sends it in blocks. show lists the folder in a dialog whose choice goes to
 * FileChoiceListener, and its create button opens showCreateFileDialog. The reader sends one block
 * of up to four non-empty lines, then waits for readNext. stop clears the shared running flag and
 * wakes the reader so it ends.
 */
package com.dalnetra.file;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvovo.btx6library.service.BTService;
import com.dalnetra.lorvovo.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileDialogHelper {
    /**
     * Set once when the class loads, from the external storage root plus "Pos"; every list, create
     * and read path is under it.
     */
    public static final String posDirectory = Environment.getExternalStorageDirectory().getPath() + File.separator + "Pos";
    private String[] fileNames;
    /**
     * Holds the latest reader; readNext and stop reach only this one, and a new choice replaces
     * it.
     */
    private ReadFileThread readerThread;
    /**
     * Static and volatile because the reader thread and the UI thread both write it and read it.
     */
    private static volatile boolean running;

    public void show(Context context, BTService.ServiceHandler handler, int mode) {
        List<String> fileNamesList = listTextFiles();
        fileNames = new String[fileNamesList.size()];
        AlertDialog.Builder listDialog = new AlertDialog.Builder(context, R.style.ALERT_THEME);
        listDialog.setTitle(R.string.select_file);
        listDialog.setPositiveButton(R.string.create, (dialog, which) -> {
            dialog.cancel();
            showCreateFileDialog(context, handler, mode);
        });
        listDialog.setNegativeButton(R.string.cancel, ((dialog, which) -> dialog.cancel()));
        int length = fileNamesList.size();
        for (int i = 0; i < length; i++) {
            fileNames[i] = fileNamesList.get(i);
        }
        // When no .txt files are found, a not-found message is set on the dialog.
        if (length == 0) {
            listDialog.setMessage(R.string.not_found_file);
        }
        listDialog.setSingleChoiceItems(fileNames, -1, new FileChoiceListener(handler, mode));
        AlertDialog alertDialog = listDialog.create();
        // Only a button or a choice closes the dialog; touches outside it do not.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void showCreateFileDialog(Context context, final BTService.ServiceHandler handler, int mode) {
        View view = LayoutInflater.from(context).inflate(R.layout.create_file_dialog, null);
        final EditText fileNameText = view.findViewById(R.id.create_file);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ALERT_THEME);
        builder.setView(view);
        builder.setTitle(R.string.create_file_title);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    dialog.cancel();
                    final String fileName = fileNameText.getText().toString();
                    if (!TextUtils.isEmpty(fileName)) {
                        // Nothing is created unless external storage is mounted; otherwise only an
                        // error is logged.
                        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                        if (mounted) {
                            boolean created = createFile(fileName);
                            // createFile appends .txt as well, so this is the name on disk; input
                            // "log" creates and reports "log.txt".
                            String newFileName = fileName + ".txt";
                            // If the file already exists or creation fails, nothing is sent and no
                            // reader starts.
                            if (created) {
                                if (mode == 1) {
                                    handler.obtainMessage(20, newFileName).sendToTarget();
                                } else if (mode == 2) {
                                    String fullPath = posDirectory + File.separator + newFileName;
                                    // A new file is empty, so this reader ends at once with
                                    // message 22, arg1 1.
                                    readerThread = new ReadFileThread(fullPath, handler);
                                    readerThread.start();
                                }
                            }
                        } else {
                            Log.e("FileDialogHelper", "onClick: Memory card does not exist");
                        }
                    } else {
                        Toast.makeText(context, "The file name not be empty", Toast.LENGTH_SHORT).show();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private boolean createFile(String fileName) {
        File dir = new File(posDirectory);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        File textFile = new File(posDirectory, fileName + ".txt");
        // Returns true only for a newly made file; an existing name returns false and is left
        // untouched.
        if (!textFile.exists()) {
            try {
                textFile.createNewFile();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    private List<String> listTextFiles() {
        List<String> fileNames = new ArrayList<>();
        File dir = new File(posDirectory);
        // listFiles returns null when the folder is unreadable, which lists nothing.
        File[] files = dir.listFiles();
        // A missing folder gives an empty list rather than an error.
        if (dir.exists() && files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subfolders are skipped: a chosen name is opened directly under Pos.
                    continue;
                } else {
                    // The match is case-sensitive, so a name ending in .TXT is not listed.
                    if (file.getName().endsWith(".txt")) {
                        fileNames.add(file.getName());
                    }
                }
            }
        }
        return fileNames;
    }

    private class ReadFileThread extends Thread {
        private String path;
        private BTService.ServiceHandler handler;
        /**
         * Set by notifyReader and taken by the wait, so a notify that comes first is not lost.
         */
        private boolean resumed;

        private ReadFileThread(String path, BTService.ServiceHandler handler) {
            this.path = path;
            this.handler = handler;
            // Set on the creating thread, so isReading reports true as soon as a reader exists,
            // before run starts.
            running = true;
        }

        @Override
        public void run() {
            super.run();
            File file = new File(path);
            // A missing file ends the reader with message 22, arg1 2; an empty file ends it with
            // arg1 1.
            if (!file.exists()) {
                running = false;
                handler.obtainMessage(22, 2, 0).sendToTarget();
                return;
            }
            if (file.length() == 0) {
                running = false;
                handler.obtainMessage(22, 1, 0).sendToTarget();
                return;
            }
            List<String> readerList = new ArrayList<>();
            StringBuilder readerBuilder = new StringBuilder();
            FileInputStream in = null;
            InputStreamReader inputReader = null;
            BufferedReader buffReader = null;
            String lineTxt = null;
            try {
                in = new FileInputStream(file);
                inputReader = new InputStreamReader(in);
                buffReader = new BufferedReader(inputReader);
                // The running check lets stop() end the loop after the current wait returns. At
                // the end of the file, lines left over from the last block are sent as one more.
                while (((lineTxt = buffReader.readLine()) != null || !readerList.isEmpty()) && running) {
                    // Empty lines are dropped and do not count toward the four; lineTxt is null
                    // only after the file is used up.
                    if (!TextUtils.isEmpty(lineTxt)) {
                        readerList.add(lineTxt);
                    }
                    if (readerList.size() == 4 || lineTxt == null) {
                        for (int i = 0; i < readerList.size(); i++) {
                            readerBuilder.append(readerList.get(i)).append("\n");
                        }
                        // Each block reaches the handler as message 21, with every line followed
                        // by a newline.
                        handler.obtainMessage(21, readerBuilder.toString()).sendToTarget();
                        readerBuilder.delete(0, readerBuilder.length());
                        readerList.clear();
                        // Pause until notifyReader() asks for the next block
                        synchronized (this) {
                            // Each wake-up without resumed set goes back to waiting; an interrupt
                            // is only printed.
                            while (!resumed) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Cleared so each block needs its own readNext; several calls made
                            // before the wait count as one.
                            resumed = false;
                        }
                    }
                }
                // Reached both at end of file and after stop, so either way message 22 with arg1 0
                // is sent.
                running = false;
                handler.obtainMessage(22, 0, 0).sendToTarget();
            } catch (IOException e) {
                // A read error ends the reader without any message 22.
                running = false;
                e.printStackTrace();
            } finally {
                // Closes the outer reader first, then the inner ones; a failed close is only
                // printed.
                if (buffReader != null) {
                    try {
                        buffReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private void notifyReader() {
            // Uses the same lock as the wait, so setting resumed and notifying cannot fall between
            // the reader's check and its wait.
            synchronized (this) {
                resumed = true;
                notify();
            }
        }
    }

    /**
     * Resumes the reader for one more block.
     */
    public void readNext() {
        // Does nothing until a reader has been created.
        if (readerThread != null) {
            readerThread.notifyReader();
        }
    }

    public boolean isReading() {
        return running;
    }

    public void stop() {
        // Cleared before waking the reader, so it fails the loop check and finishes instead of
        // reading on.
        running = false;
        readNext();
    }

    private class FileChoiceListener implements DialogInterface.OnClickListener {
        private BTService.ServiceHandler handler;
        private int mode;
        private String selectedName;

        private FileChoiceListener(BTService.ServiceHandler handler, int mode) {
            this.handler = handler;
            this.mode = mode;
        }

        @Override
        public void onClick(DialogInterface dialog, final int which) {
            // The list closes on the first choice, so one tap both selects and acts.
            dialog.cancel();
            if (which < 0) return;
            selectedName = fileNames[which];
            if (!TextUtils.isEmpty(selectedName)) {
                // Mode 1 sends message 20 with the bare file name, mode 2 reads the file under
                // Pos, and other modes only close the dialog.
                if (mode == 1) {
                    handler.obtainMessage(20, selectedName).sendToTarget();
                } else if (mode == 2) {
                    String path = posDirectory + File.separator + selectedName;
                    readerThread = new ReadFileThread(path, handler);
                    readerThread.start();
                }
            }
        }
    }
}
