/*
 * Collects mail fields through setters and then opens a system chooser for a mailto: ACTION_SENDTO
 * intent carrying them as extras. Null or empty fields are left out, HTML bodies lose their img
 * tags before conversion to styled text, and any failure in starting the activity is logged and
 * shown as an error instead of propagating.
 */
package com.welvavia.feedly;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.welvavia.feedly.utils.Logger;

public class MailSender
{
   private static final String SEP_RE = "[\\s|,|;]";
private static final Logger sLog = Logger.getLogger(MailSender.class);

   private String fSubject;
   private String[] fTo;
   private String[] fCC;
   private String[] fBCC;
   private boolean fbIsHTML;
   private String fBody;
   private Activity fMain;

   public MailSender(Activity main) {
      fMain = main;
   }

   public void setSubject(String subject) {
      fSubject = subject;
   }

   public void setTo(String[] tos) {
      fTo = tos;
   }

   public void setCC(String[] ccs) {
      fCC = ccs;
   }

   public void setBCC(String[] bccs) {
      fBCC = bccs;
   }

   public void setBody(String text) {
      fBody = text;
   }

   public void setIsHTML(boolean b) {
      fbIsHTML = b;
   }

   public void presentDefaultComposeActivity() {
      try {

         final Intent intent = new Intent(Intent.ACTION_SENDTO);
         intent.setType("*/*");
         intent.setData(Uri.parse("mailto:"));

         // Recipient arrays are attached only when non-empty, so an empty array behaves like no
         // recipients.
         if (fTo != null && fTo.length > 0) {
            intent.putExtra(Intent.EXTRA_EMAIL, fTo);
         }

         if (fSubject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, fSubject);
         }

         if (fCC != null && fCC.length > 0) {
            intent.putExtra(Intent.EXTRA_CC, fCC);
         }
         if (fBCC != null && fBCC.length > 0) {
            intent.putExtra(Intent.EXTRA_BCC, fBCC);
         }

         if (fBody != null) {
            // The non-greedy <img.+?> pattern cuts each img tag up to its first closing bracket
            // before Html.fromHtml runs, so "a<img src=x>b" becomes "ab".
            if (!fbIsHTML) {
               intent.putExtra(Intent.EXTRA_TEXT, fBody);
            } else {
               //suppress all html images
               intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(fBody.replaceAll("<img.+?>", "")));
            }
         }

         fMain.startActivity(Intent.createChooser(intent, "Email"));
         fMain.overridePendingTransition(R.anim.hyper, R.anim.hyper);
      } catch (Exception ex) {
         sLog.i("start email failed: ", ex.getMessage(), " -- ", ex);
         Sign.showError("No email application available.");
      }
   }

   /**
    * Same as presentDefaultComposeActivity.
    */
   public void presentComposeActivity() {
      presentDefaultComposeActivity();
   }

}
