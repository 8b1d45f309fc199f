package com.amazon.tv.view.inputmethod;

/**
 * What a WizardForm asks of the screen that runs it.
 */
public interface WizardListener {
    /** Called when a field's value is entered; false keeps the form on the field. */
    boolean validateField(WizardField field);

    /** The message shown when validateField refused field, or null for none. */
    String getValidateErrorMessage(WizardField field);

    /** Called after the last field; false lets the user edit the form and submit it again. */
    boolean submitForm();

    /** The field to go back to when submitForm failed. */
    WizardField getSubmitErrorField();

    /** The message shown when submitForm failed. */
    String getSubmitErrorMessage();

    /** Called when the user leaves the form from its first field. */
    void cancelForm();
}
