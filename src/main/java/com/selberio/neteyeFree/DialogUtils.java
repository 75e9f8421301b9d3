/*
 * Builds and shows a one-shot AlertDialog that either asks for a line of text or offers a list of
 * choices, and reports the outcome through CallbackInterface. The main askSimpleQuestionDialog
 * inflates one layout and picks its mode by whether a question is given. List-only dialogs return
 * the tapped item, while question dialogs return the edit box text on OK and use the list only to
 * prefill it. Every callback path first hides the parent's soft keyboard, and any exception thrown
 * by the callback is logged rather than passed on. The other overloads fill in defaults or resolve
 * string resource ids, where 0 means absent.
 */
package com.selberio.neteyeFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DialogUtils {
  /**
   * Log tag is the package name, shared by every dialog built here.
   */
  static final String TAG = DialogUtils.class.getPackage().getName();

  /**
   * Each outcome delivers one call: notifyOk with the chosen or typed text, or notifyCancel when
   * the user backs out or presses Cancel.
   */
  public interface CallbackInterface {
    void notifyOk(String strAnswer);

    void notifyCancel();
  }

  /**
   * No-op implementation, so a caller can override only the method it cares about.
   */
  public static class Stub implements CallbackInterface {
    @Override
    public void notifyOk(String strAnswer) {
    }

    @Override
    public void notifyCancel() {
    }
  }

  // if strQuestion is null, no question or edit box is shown... only the
  // selection list
  public static void askSimpleQuestionDialog(final Activity parent, final String strTitle, final String strQuestion,
      boolean bPassword, String strDefaultAnswer, String strSelectionLabel, final List<String> selections,
      final CallbackInterface callback) {

    LayoutInflater factory = LayoutInflater.from(parent);
    final View textEntryView = factory.inflate(R.layout.question_dialog, null);
    {
      TextView question = (TextView) textEntryView.findViewById(R.id.question);
      question.setText(strQuestion);
    }

    // bPassword picks which of two EditText views in the layout is used; only the picked one is
    // made visible, prefilled and later read back.
    final EditText input = (EditText) textEntryView.findViewById(bPassword ? R.id.password : R.id.input);

    input.setVisibility(View.VISIBLE);
    input.setText(strDefaultAnswer);

    final ListView listView = (ListView) textEntryView.findViewById(android.R.id.list);

    // In question mode the list is filled only when there is at least one selection; in list-only
    // mode it is filled even when empty. A null list leaves the list view without an adapter, so a
    // list-only dialog can then only be cancelled.
    if (selections != null && (selections.size() > 0 || strQuestion == null)) {

      if (strSelectionLabel != null) {
        TextView label = (TextView) textEntryView.findViewById(R.id.last_exports_label);
        label.setText(strSelectionLabel);
        label.setVisibility(View.VISIBLE);
      }

      listView.setItemsCanFocus(false);
      // With no choice mode a tap leaves no checked state; it is handled only by the item click
      // listener set below.
      listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
      listView.setAdapter(new ArrayAdapter(parent, android.R.layout.simple_list_item_1, selections));

    }

    if (strQuestion == null) {
      // List-only mode has no buttons: picking an item or cancelling the dialog are the only ways
      // out.
      final AlertDialog dlg = new AlertDialog.Builder(parent)
          .setTitle(strTitle).setView(textEntryView).setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
              if (callback != null) {
                try {
                  parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                  callback.notifyCancel();
                } catch (Exception e) {
                  Log.e(TAG, "cancel click exceptioned", e);
                }
              }
            }
          }).create();

      final TextView question = (TextView) textEntryView.findViewById(R.id.question);
      // The question and the edit box are both hidden, so only the optional label and the list
      // remain.
      question.setVisibility(View.GONE);
      input.setVisibility(View.GONE);

      listView.setOnItemClickListener(new OnItemClickListener() {

        // The view argument is named parent2 so it does not shadow the captured Activity parent,
        // whose window is needed below.
        public void onItemClick(AdapterView<?> parent2, View view, int position, long id) {
          if (callback != null) {
            try {
              parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
              // position indexes selections directly because the adapter was built on the same
              // list; tapping the third row returns selections.get(2).
              callback.notifyOk(selections.get(position));
            } catch (Exception e) {
              Log.e(TAG, "item click exceptioned", e);
            }
          }
          // Dismiss runs even when callback is null or threw, so a tap always closes the dialog; a
          // dismiss is not a cancel, so notifyCancel is not sent as well.
          dlg.dismiss();
        }

      });

      // Consumes the search key while the dialog is up; every other key falls through to default
      // handling.
      dlg.setOnKeyListener(new OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_SEARCH)
            return true;
          return false;
        }
      });

      dlg.show();

    } else {

      // Question mode: OK returns the edit box text, while the Cancel button and cancelling the
      // dialog both send notifyCancel.
      final AlertDialog dlg = new AlertDialog.Builder(parent)
          .setTitle(strTitle).setView(textEntryView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              if (callback != null) {
                try {
                  parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                  // The text is read at click time, so typing and list picks made after the
                  // default was set are included.
                  callback.notifyOk(input.getText().toString());
                } catch (Exception e) {
                  Log.e(TAG, "ok click exceptioned", e);
                }
              }
            }
          }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              if (callback != null) {
                try {
                  parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                  callback.notifyCancel();
                } catch (Exception e) {
                  Log.e(TAG, "cancel click exceptioned", e);
                }
              }
            }
          }).setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              if (callback != null) {
                try {
                  parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                  callback.notifyCancel();
                } catch (Exception e) {
                  Log.e(TAG, "cancel dialog exceptioned", e);
                }
              }
            }
          }).create();

      listView.setOnItemClickListener(new OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // A tap only copies the item into the edit box and selects all of it, so typing replaces
          // it; nothing reaches the callback until OK.
          input.setText(selections.get(position));
          input.selectAll();
        }

      });

      dlg.setOnKeyListener(new OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_SEARCH)
            return true;
          return false;
        }
      });

      dlg.show();

      // Installed after show. On gaining focus the soft keyboard is forced open only when there is
      // no selection label and the hardware keyboard is reported hidden; on losing focus it is
      // forced closed.
      input.setOnFocusChangeListener(new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          boolean bKeyboardHidden = parent.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;

          if (hasFocus && strSelectionLabel == null && bKeyboardHidden)
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
          else if (!hasFocus)
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
      });

    }

  }

  /**
   * Plain question dialog with no list and no password field.
   */
  public static void askSimpleQuestionDialog(final Activity parent, String strTitle, String strQuestion,
      String strDefaultAnswer, final CallbackInterface callback) {
    askSimpleQuestionDialog(parent, strTitle, strQuestion, false, strDefaultAnswer, null, null, callback);
  }

  /**
   * List-only dialog, chosen by passing a null question. This overload and the previous one differ
   * only in the type of the fourth parameter.
   */
  public static void askSimpleQuestionDialog(final Activity parent, String strTitle, String strSelectionLabel,
      List<String> selections, final CallbackInterface callback) {
    askSimpleQuestionDialog(parent, strTitle, null, false, null, strSelectionLabel, selections, callback);
  }

  /**
   * Resource-id form: a question id or label id of 0 becomes null, but the title id is always
   * looked up, so it must name a real string.
   */
  public static void askSimpleQuestionDialog(final Activity parent, int iResTitle, int iResQuestion, boolean bPassword,
      String strDefaultAnswer, int iResSelectionLabel, final List<String> selections, final CallbackInterface callback) {
    String strTitle = parent.getResources().getText(iResTitle).toString();
    String strQuestion = iResQuestion == 0 ? null : parent.getResources().getText(iResQuestion).toString();
    askSimpleQuestionDialog(parent, strTitle, strQuestion, bPassword, strDefaultAnswer,
        iResSelectionLabel == 0 ? null : parent.getResources().getText(iResSelectionLabel).toString(), selections,
        callback);
  }

  public static void askSimpleQuestionDialog(final Activity parent, int iResTitle, int iResQuestion,
      String strDefaultAnswer, final CallbackInterface callback) {
    askSimpleQuestionDialog(parent, iResTitle, iResQuestion, false, strDefaultAnswer, 0, null, callback);
  }

  /**
   * Question id 0 makes this a list-only dialog.
   */
  public static void askSimpleQuestionDialog(final Activity parent, int iResTitle, int iResSelectionLabel,
      List<String> selections, final CallbackInterface callback) {
    askSimpleQuestionDialog(parent, iResTitle, 0, false, null, iResSelectionLabel, selections, callback);
  }

}
