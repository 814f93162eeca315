/*
 * Java side of a native pinyin decoder. Constructing an instance resolves dictionary paths in the
 * app's files directory and opens the decoder; static wrappers then pass search, choice and
 * prediction calls to the native library loaded in the static block. Decoder state lives in native
 * code and in the static decoderOpened flag, so it is shared by all instances. Wrappers that check
 * decoderOpened return 0, null or nothing while the decoder is closed; the rest call native code
 * directly. Extension dictionaries can be extracted from assets into the files directory, opened
 * and removed by file name.
 */
package com.drarevan.ime;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.linpusime_tc.android.teldenix.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PinyinAPI {
   /**
    * Set from the native open result in openDecoder; being static, a later instance's result
    * replaces an earlier one.
    */
   private static boolean decoderOpened = false;

   private String userDictPath;

   private String sysFreqPath;
   private String contactsDictPath;

   private boolean debug = false;

   static {
      try {
         System.loadLibrary("drarevanPYIME");
      } catch (UnsatisfiedLinkError e) {
         Log.e("PinyinDecoderService", "WARNING: Could not load jni_pinyinime natives");
      }
   }

   /**
    * @param context used to resolve the user dict, sys_freq.dat and contacts dict paths
    */
   public PinyinAPI(Context context) {
      // Resolved before openDecoder runs, which reads these fields.
      userDictPath = context.getFileStreamPath("usr_dict.dat").getPath();
      sysFreqPath = context.getFileStreamPath("sys_freq.dat").getPath();
      contactsDictPath = context.getFileStreamPath("mContracts_dict.dat").getPath();
      // make sure the app's files directory exists
      try {
         FileOutputStream fos = context.openFileOutput("dummy", Context.MODE_PRIVATE);
         fos.close();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Errors from creating the dummy file are only printed, so the decoder is opened even if
      // that step fails.
      openDecoder(context);
   }

   /**
    * open the decoder dict resource
    * 
    * @param context
    */
   private void openDecoder(Context context) {
      // Paths go to native as zero-terminated bytes. The cast keeps only the low 8 bits of each
      // char.
      byte[] userDictBytes = new byte[userDictPath.length() + 1];
      byte[] sysFreqBytes = new byte[sysFreqPath.length() + 1];
      // the sys_dict's raw resource fd
      AssetFileDescriptor sysDictFd = context.getResources().openRawResourceFd(R.raw.dict_pinyin);
      if (debug) {
         Log.d("SYS_DICT", context.getResources().getResourceName(R.raw.dict_pinyin));
      }
      if (debug) {
         Log.d("SYS_DICT", context.getResources().getResourceEntryName(R.raw.dict_pinyin));
      }
      if (debug) {
         Log.d("SYS_DICT", context.getResources().getResourceTypeName(R.raw.dict_pinyin));
      }
      if (debug) {
         Log.d("mUsr_dict_file", userDictPath);
      }
      // A 7-character path gives an 8-byte array whose last byte is the 0 terminator.
      for (int i = 0; i < userDictPath.length(); i++) {
         userDictBytes[i] = (byte)userDictPath.charAt(i);
      }
      userDictBytes[userDictPath.length()] = 0;
      if (debug) {
         Log.d("mSys_freq_file", sysFreqPath);
      }
      for (int i = 0; i < sysFreqPath.length(); i++) {
         sysFreqBytes[i] = (byte)sysFreqPath.charAt(i);
      }
      sysFreqBytes[sysFreqPath.length()] = 0;
      // The user dictionary and sys_freq paths go as the last two arguments.
      decoderOpened = nativeImOpenDecoderFd(sysDictFd.getFileDescriptor(),
            sysDictFd.getStartOffset(), sysDictFd.getLength(), userDictBytes, sysFreqBytes);
      if (debug) {
         Log.d("PINYINAPI", "inited : " + String.valueOf(decoderOpened));
      }

      // Closed once the native open returns; a failure to close is ignored.
      try {
         sysDictFd.close();
      } catch (IOException e) {
      }

   }

   // copies an asset into a file, used when extracting ext dict files
   private static boolean copyStream(AssetManager.AssetInputStream in, FileOutputStream out) {
      // Copies in 5 KB chunks until read returns -1; both streams are closed on success and on
      // failure, and the result tells whether every read and write succeeded.
      byte[] buffer = new byte[5 * 1024];
      try {
         int length;
         while ((length = in.read(buffer)) != -1)
            out.write(buffer, 0, length);
         in.close();
         out.flush();
         out.close();
         return true;
      } catch (IOException e) {
         e.printStackTrace();
         try {
            in.close();
            out.close();
         } catch (IOException ignored) {
         }
         return false;
      }
   }

   public final int openExtDict(String fullPathOfExtDict) {
      if (debug) {
         Log.d("EXT_DICT", "the full path to be open :" + fullPathOfExtDict);
      }
      // Same zero-terminated path rule as openDecoder.
      byte[] byte_out = new byte[fullPathOfExtDict.length() + 1];
      for (int i = 0; i < fullPathOfExtDict.length(); i++) {
         byte_out[i] = (byte)fullPathOfExtDict.charAt(i);
      }
      byte_out[fullPathOfExtDict.length()] = 0;
      // Returns the native result unchanged.
      return nativeOpenExtDict(byte_out);
   }

   /**
    * The T9 wrappers here call native code without checking decoderOpened.
    */
   public static int removeLastChar() {
      return nativeRemoveLastT9();
   }

   public static String getComposingString() {
      String str_buf;
      str_buf = nativeGetComposingT9();
      if(str_buf == null) {
         return null;
      }
      // A null from native code is passed through; anything else comes back lower-cased.
      return str_buf.toLowerCase();
   }

   public static int chooseCandidate(int cho) {
      return nativeChooseCandT9(cho);
   }

   /**
    * Open an external language extension dictionary file.The methed can alse
    * extract the .mp3 file from the app's assets folder
    * 
    * @param mp3DictFile, Just input the name of the real mp3 dict file in
    *           asset's folder
    * @param context
    */
   public final int openExtDictFromAssets(String mp3DictFile, Context context) {

      // The asset is looked up as the given name plus ".mp3" but written to the files directory
      // under the bare name, e.g. "xyz" is read from asset "xyz.mp3" into files/xyz.
      String mFileName = mp3DictFile + ".mp3";
      String mfilePath = context.getFileStreamPath(mp3DictFile).getPath();

      // file to extract mp3 files
      if (!context.getFileStreamPath(mp3DictFile).exists()) {
         // Extraction only happens when no file of that name exists yet, so an existing file is
         // reused as is; a failed extraction removes what it wrote, so a later call tries again.
         File ext_dict_file = new File(mfilePath);
         FileOutputStream temp = null;
         try {
            temp = new FileOutputStream(ext_dict_file);
            if (debug) {
               Log.d("EXT_DICT", "file name :" + mp3DictFile);
            }
            AssetManager.AssetInputStream input = (AssetManager.AssetInputStream)context.getResources().getAssets()
                  .open(mFileName);
            // copyStream closes both streams itself; a false return leaves a partial file, which
            // is deleted.
            if (!copyStream(input, temp)) {
               ext_dict_file.delete();
            }
         } catch (IOException e) {
            // Also reached when the asset itself cannot be opened, in which case only the output
            // stream needs closing.
            e.printStackTrace();
            try {
               if (temp != null) temp.close();
            } catch (IOException ignored) {
            }
            ext_dict_file.delete();
         }
      }
      // The native open runs with the files-directory path in every case and its result is
      // returned.
      return openExtDict(mfilePath);
   }

   public static void removeExtDict(String extDictFileName, Context context) {
      // Same path rule as openExtDictFromAssets, so the same bare name targets the file it
      // extracted.
      String fullPath = context.getFileStreamPath(extDictFileName).getPath();
      byte[] byte_out = new byte[fullPath.length() + 1];
      for (int i = 0; i < fullPath.length(); i++) {
         byte_out[i] = (byte)fullPath.charAt(i);
      }
      byte_out[fullPath.length()] = 0;
      nativeRemoveExtDict(byte_out);
   }

   public static int search(byte[] str, int len) {
      // The input bytes and length go to native code as given and its result is returned.
      return nativeImSearch(str, len);
   }

   public static int searchT9(byte[] str, int len) {
      return nativeSearchT9(str, len);
   }

   public static int delSearch(int pos, boolean is_pos_in_splid) {
      if (!decoderOpened) return 0;
      // The caller's flag goes into the third native argument, clear_positions, while the second,
      // is_pos_in_splid, is passed as false.
      return nativeImDelSearch(pos, false, is_pos_in_splid);
   }

   public static void resetSearch() {
      if (!decoderOpened) return;
      nativeImResetSearch();
   }

   public static String getPyStr() {
      if (!decoderOpened) return null;
      return nativeImGetPyStr(false);
   }

   public static int getPyStrLen() {
      if (!decoderOpened) return 0;
      // Unlike getPyStr, this passes true for the decoded argument.
      return nativeImGetPyStrLen(true);
   }

   public static int[] getSplStart() {
      return nativeImGetSplStart();
   }

   public static String getChoice(int id) {
      if (!decoderOpened) return null;
      return nativeImGetChoice(id);
   }

   public static String getChoiceT9(int id) {
      if (!decoderOpened) return null;
      return nativeGetChoicet9(id);
   }

   /**
    * Chooses a candidate by id.
    * 
    * @param id which selection you want? [0 ~ size - 1]
    */
   public static int choose(int id) {
      if (!decoderOpened) return 0;
      return nativeImChoose(id);
   }

   public static int getFixedLen() {
      if (!decoderOpened) return 0;
      return nativeImGetFixedLen();
   }

   public static void flushCache() {
      if (!decoderOpened) return;
      nativeImFlushCache();
   }

   /**
    * Get number of predictions
    * 
    * @param fixedStr fixed string
    * @return number of prediction items
    */
   public static int getPredictsNum(String fixedStr) {
      // No decoderOpened check here; the call goes straight to native code.
      return nativeImGetPredictsNum(fixedStr);
   }

   /**
    * get a prediction item by index
    * 
    * @param predictNo
    * @return the prediction item
    */
   public static String getPredictItem(int predictNo) {
      return nativeImGetPredictItem(predictNo);
   }

   public static String getSplidsT9() {
      return nativeGetSplidsT9();
   }

   public static String getSpellingStrT9(int post) {
      return nativeGetSpellingStrT9(post);
   }

   /**
    * Native entry points bound from the library loaded in the static block; the wrappers in this
    * class pass path arguments as zero-terminated byte arrays.
    */
   static native boolean nativeOpenContactslist(byte dict_list[]);

   static native int nativeAppendContactslist(byte user_dict[], String mOutputPath);

   static native void nativeCloseContactslist();

   static native boolean nativeImOpenDecoder(byte user_dict[], byte sys_dict[]);

   static native boolean nativeImOpenDecoderFd(FileDescriptor fd, long startOffset, long length,
         byte[] user_dict, byte[] sys_dict);

   static native int nativeOpenExtDict(byte dict_list[]);

   static native int nativeRemoveExtDict(byte dict_list[]);

   static native boolean nativeImCloseDecoder();

   static native int nativeSearchT9(byte[] number, int number_len);

   static native String nativeGetChoicet9(int choice_id);

   static native int nativeChooseCandT9(int id);

   static native String nativeGetComposingT9();

   static native int nativeRemoveLastT9();

   static native int nativeImSearch(byte[] pyBuf, int pyLen);

   static native int nativeImDelSearch(int pos, boolean is_pos_in_splid, boolean clear_positions);

   static native void nativeImResetSearch();

   static native String nativeImGetPyStr(boolean decoded);

   static native int nativeImGetPyStrLen(boolean decoded);

   static native String nativeImGetChoice(int choice_id);

   static native int nativeImChoose(int choice_id);

   static native int nativeImCancelLastChoice();

   static native int nativeImGetFixedLen();

   static native boolean nativeImCancelInput();

   static native boolean nativeImFlushCache();

   static native void nativeImSetMaxLens(int max_sps_len, int max_hzs_len);

   static native int[] nativeImGetSplStart();

   static native int nativeImAddLetter(byte ch);

   static native int nativeImGetPredictsNum(String fixedStr);

   static native String nativeImGetPredictItem(int predictNo);

   static native void updatePsbForPredictItem(int index);

   static native String nativeGetSpellingStrT9(int offset);

   static native String nativeSyncGetLemmas();

   static native int nativeSyncPutLemmas(String LemmasList);

   static native boolean nativeSyncBegin(byte userDict[]);

   static native boolean nativeSyncFinish();

   static native String nativeSyncUserDict(byte newUserDict[], String userDictFile);

   static native boolean nativeSyncClearLastGot();

   static native int nativeSyncGetTotalCount();

   static native int nativeSyncGetLastCount();

   static native int nativeSyncGetCapacity();

   static native String nativeGetSplidsT9();

   static native int nativeChooseSpellingT9(int index);

   static native String nativeGetNumStrT9();

   static native int nativeGetFixedLenT9();

   /**
    * Resolved once in the constructor; whether the file exists is not checked.
    */
   public final String getContactsPath() {
      return contactsDictPath;
   }

}
