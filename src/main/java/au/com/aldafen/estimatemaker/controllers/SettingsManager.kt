/*
 * Keeps one in-memory AppSettingsModel for the signed-in user and offers typed getters and setters
 * over its fields, copying each change to FirebaseManager. getSettings must fill settings first.
 * Until then every getter returns a fixed default and every setter does nothing, not even a remote
 * write. Once settings is loaded, a setter updates the in-memory model first. Then, only if
 * UserManager has a current user, it sends that one key and value with an empty callback, so
 * callers never learn when or whether the write finished. setSettings instead pushes the whole
 * model at once.
 */
package au.com.aldafen.estimatemaker.controllers

import au.com.aldafen.sharedliberaray.models.AddressObj
import au.com.aldafen.sharedliberaray.models.AppSettingsModel
import au.com.aldafen.sharedliberaray.models.CompanyProfileModel
import au.com.aldafen.sharedliberaray.models.LanguageDefaultsModel
import au.com.aldafen.sharedliberaray.models.TaxSettingsModel

class SettingsManager {

    // Singleton pattern
    companion object {
        @Volatile
        private var instance: SettingsManager? = null

        fun getInstance(): SettingsManager {
            // The first check skips locking once an instance exists. The second check, inside
            // synchronized, stops two threads that both saw null from each creating one, so every
            // caller of getInstance shares the same settings field.
            return instance ?: synchronized(this) {
                instance ?: SettingsManager().also { instance = it }
            }
        }
    }

    /**
     * This is null until getSettings stores the fetched model, and every getter and setter below
     * branches on it. It is public and mutable, so any caller can also replace it directly.
     */
    var settings: AppSettingsModel? = null

    /**
     * Passes the current user's uuid to FirebaseManager and runs completion from its callback;
     * this method does not assign settings itself. With no current user nothing is requested and
     * completion is never called, so a caller waiting on it does not go on.
     */
    fun initSettings(completion: () -> Unit) {
        if (UserManager.currentUser != null) {
            FirebaseManager.initSettings(UserManager.currentUser!!.uuid) { completion() }
        }
    }

    /**
     * Writes the whole model under the current user's uuid. If settings has not been loaded, a
     * freshly built AppSettingsModel is written instead, so that default model is what gets
     * stored. As with initSettings, completion runs only when a current user exists.
     */
    fun setSettings(completion: () -> Unit) {
        if (UserManager.currentUser != null) {
            FirebaseManager.setSettings(UserManager.currentUser!!.uuid, settings ?: AppSettingsModel()) { completion() }
        }
    }

    /**
     * Once settings are loaded this calls completion at once, without reading them again.
     */
    fun getSettings(completion: () -> Unit) {
        if (settings != null) {
            completion()
            return
        }
        // The fetched model replaces settings before completion runs, so code inside completion
        // can already use the getters. Two calls made before the first fetch returns each start a
        // fetch, and whichever callback runs last sets settings.
        FirebaseManager.getSettings { appSettingsModel ->
            this.settings = appSettingsModel
            completion()
        }
    }
    // Getters and Setters

    fun getQuoteAlwaysShowSignatureRight() : Boolean {
        // Elvis binds tighter than ==, so this reads as (field ?: "") == "1". A stored "1" gives
        // true, while "0", "true", any other text, a null field or unloaded settings all give
        // false. Every flag getter below parses the same way.
        return settings?.estimateAlwaysShowOptionalInfoSignatureRight ?: "" == "1"
    }

    fun setQuoteAlwaysShowSignatureRight(value: Boolean) {
        // Returns without effect while settings is null, so a toggle made before getSettings
        // finishes is lost. The !! below is needed because settings is a mutable property, which
        // Kotlin cannot smart-cast after the null check.
        if (settings != null) {
            // The local model is changed even when there is no current user; only the remote write
            // depends on the user.
            settings!!.estimateAlwaysShowOptionalInfoSignatureRight = if(value) "1" else "0"
            if (UserManager.currentUser != null) {
                // The flag is written under two keys that differ only in the capital first letter,
                // both set to the same "1" or "0", each call with its own empty callback.
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "EstimateAlwaysShowOptionalInfoSignatureRight", if (value) "1" else "0") {}
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "estimateAlwaysShowOptionalInfoSignatureRight", if (value) "1" else "0") {}
            }
        }
    }

    fun getQuoteAlwaysShowSignatureLeft() : Boolean {
        return settings?.estimateAlwaysShowOptionalInfoSignatureLeft ?: "" == "1"
    }

    fun setQuoteAlwaysShowSignatureLeft(value: Boolean) {
        if (settings != null) {
            settings!!.estimateAlwaysShowOptionalInfoSignatureLeft = if(value) "1" else "0"
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "EstimateAlwaysShowOptionalInfoSignatureLeft", if (value) "1" else "0") {}
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "estimateAlwaysShowOptionalInfoSignatureLeft", if (value) "1" else "0") {}
            }
        }
    }

    fun getQuoteOtherCommentsOption() : Boolean {
        return settings?.estimateAlwaysShowOptionalInfoOtherComments ?: "" == "1"
    }

    fun setQuoteOtherCommentsOption(value: Boolean) {
        if (settings != null) {
            settings!!.estimateAlwaysShowOptionalInfoOtherComments = if(value) "1" else "0"
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "EstimateAlwaysShowOptionalInfoOtherComments", if (value) "1" else "0") {}
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "estimateAlwaysShowOptionalInfoOtherComments", if (value) "1" else "0") {}
            }
        }
    }

    fun getQuoteFinalPageOption() : Boolean {
        return settings?.estimateAlwaysShowOptionalInfoFinalNote ?: "" == "1"
    }

    fun setQuoteFinalPageOption(value: Boolean) {
        if (settings != null) {
            settings!!.estimateAlwaysShowOptionalInfoFinalNote = if(value) "1" else "0"
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "EstimateAlwaysShowOptionalInfoFinalNote", if (value) "1" else "0") {}
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "estimateAlwaysShowOptionalInfoFinalNote", if (value) "1" else "0") {}
            }
        }
    }

    fun getQuoteFinalPage() : String {
        // Text settings fall back to an empty string when unloaded. The setter stores whatever
        // text it is given, empty included, with no trimming or checks.
        return settings?.ESTIMATE_finalPageNote ?: ""
    }

    fun setQuoteFinalPage(value: String) {
        if (settings != null) {
            settings!!.ESTIMATE_finalPageNote = value
            if (UserManager.currentUser != null) {
                // Only this one key is sent, so the rest of the remote model stays as it was last
                // written.
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "ESTIMATE_finalPageNote", value) {}
            }
        }
    }

    fun getQuoteOtherCommentsTitle() : String {
        return settings?.ESTIMATE_otherCommentsTitle ?: ""
    }

    fun setQuoteOtherCommentsTitle(value: String) {
        if (settings != null) {
            settings!!.ESTIMATE_otherCommentsTitle = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "ESTIMATE_otherCommentsTitle", value) {}
            }
        }
    }

    fun getCurrencyPlacement() : Int {
        // The defaults here and below (0, 1, "$", "." and ",") are what callers get before
        // settings load. They are returned only and never written back into the model.
        return settings?.currency_placement ?: 0
    }

    fun setCurrencyPlacement(value: Int) {
        if (settings != null) {
            settings!!.currency_placement = value
            if (UserManager.currentUser != null) {
                // The Int is stored as given with no range check, both locally and remotely.
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "currency_placement", value) {}
            }
        }
    }

    fun getDecimalPlacement() : Int {
        return settings?.decimal_placement ?: 1
    }

    fun setDecimalPlacement(value: Int) {
        if (settings != null) {
            settings!!.decimal_placement = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "decimal_placement", value) {}
            }
        }
    }

    fun getCurrencySymbol() : String {
        return settings?.currency_symbol ?: "$"
    }

    fun setCurrencySymbol(value: String) {
        if (settings != null) {
            settings!!.currency_symbol = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "currency_symbol", value) {}
            }
        }
    }

    fun getDecimalSymbol() : String {
        return settings?.new_decimal_symbol ?: "."
    }

    fun setDecimalSymbol(value: String) {
        if (settings != null) {
            settings!!.new_decimal_symbol = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "new_decimal_symbol", value) {}
            }
        }
    }

    fun getThousandSymbol() : String {
        // Nothing stops the decimal and thousand symbols from being set to the same text, since
        // each setter changes only its own key.
        return settings?.new_thousand_symbol ?: ","
    }

    fun setThousandSymbol(value: String) {
        if (settings != null) {
            settings!!.new_thousand_symbol = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "new_thousand_symbol", value) {}
            }
        }
    }

    fun getQuoteLeftSignatureTitle() : String {
        return settings?.ESTIMATE_LEFT_signatureTitle ?: ""
    }

    fun setQuoteLeftSignatureTitle(value: String) {
        if (settings != null) {
            settings!!.ESTIMATE_LEFT_signatureTitle = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "ESTIMATE_LEFT_signatureTitle", value) {}
            }
        }
    }

    fun getQuoteRightSignatureTitle() : String {
        return settings?.ESTIMATE_RIGHT_signatureTitle ?: ""
    }

    fun setQuoteRightSignatureTitle(value: String) {
        if (settings != null) {
            settings!!.ESTIMATE_RIGHT_signatureTitle = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "ESTIMATE_RIGHT_signatureTitle", value) {}
            }
        }
    }

    fun getQuoteDefaults() : LanguageDefaultsModel {
        // Shares the language field with getInvoiceDefaults, so quote and invoice defaults are one
        // value. Setting either one changes what both getters return.
        return settings?.language ?: LanguageDefaultsModel()
    }

    fun setQuoteDefaults(value: LanguageDefaultsModel) {
        if (settings != null) {
            settings!!.language = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "language", value) {}
            }
        }
    }

    fun getTaxSetting() : TaxSettingsModel {
        // Reads the model's nested field named settings, which is sent under the key "settings".
        // When settings is unloaded, each call returns a new TaxSettingsModel, so changes made to
        // it are kept nowhere. After loading, the stored object itself is returned, so changes to
        // it alter the in-memory model but reach FirebaseManager only through setTaxSetting or
        // setSettings.
        return settings?.settings ?: TaxSettingsModel()
    }

    fun setTaxSetting(value: TaxSettingsModel) {
        if (settings != null) {
            settings!!.settings = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "settings", value) {}
            }
        }
    }

    fun getProfileCompany() : CompanyProfileModel {
        // Same pattern as getTaxSetting: a fresh default when unloaded, and the live stored object
        // otherwise.
        return settings?.company ?: CompanyProfileModel()
    }

    fun setProfileCompany(value: CompanyProfileModel) {
        if (settings != null) {
            settings!!.company = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "company", value) {}
            }
        }
    }

    fun getAddress() : AddressObj {
        // Same pattern again, a new AddressObj per call when unloaded and the stored object once
        // loaded.
        return settings?.address ?: AddressObj()
    }

    fun setAddress(value: AddressObj) {
        if (settings != null) {
            settings!!.address = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "address", value) {}
            }
        }
    }

    fun getInvoiceAlwaysShowSignatureRight() : Boolean {
        // Invoice flags use their own fields and keys, separate from the quote flags, and follow
        // the same rule that only "1" is true.
        return settings?.invoiceAlwaysShowOptionalInfoSignatureRight ?: "" == "1"
    }

    fun setInvoiceAlwaysShowSignatureRight(value: Boolean) {
        if (settings != null) {
            settings!!.invoiceAlwaysShowOptionalInfoSignatureRight = if(value) "1" else "0"
            if (UserManager.currentUser != null) {
                // As with the quote flags above, both the capitalized and the lower-case key are
                // written.
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "InvoiceAlwaysShowOptionalInfoSignatureRight", if (value) "1" else "0") {}
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "invoiceAlwaysShowOptionalInfoSignatureRight", if (value) "1" else "0") {}
            }
        }
    }

    fun getInvoiceAlwaysShowSignatureLeft() : Boolean {
        return settings?.invoiceAlwaysShowOptionalInfoSignatureLeft ?: "" == "1"
    }

    fun setInvoiceAlwaysShowSignatureLeft(value: Boolean) {
        if (settings != null) {
            settings!!.invoiceAlwaysShowOptionalInfoSignatureLeft = if(value) "1" else "0"
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "InvoiceAlwaysShowOptionalInfoSignatureLeft", if (value) "1" else "0") {}
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "invoiceAlwaysShowOptionalInfoSignatureLeft", if (value) "1" else "0") {}
            }
        }
    }

    fun getInvoiceOtherCommentsOption() : Boolean {
        return settings?.invoiceAlwaysShowOptionalInfoOtherComments ?: "" == "1"
    }

    fun setInvoiceOtherCommentsOption(value: Boolean) {
        if (settings != null) {
            settings!!.invoiceAlwaysShowOptionalInfoOtherComments = if(value) "1" else "0"
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "InvoiceAlwaysShowOptionalInfoOtherComments", if (value) "1" else "0") {}
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "invoiceAlwaysShowOptionalInfoOtherComments", if (value) "1" else "0") {}
            }
        }
    }

    fun getInvoiceFinalPageOption() : Boolean {
        return settings?.invoiceAlwaysShowOptionalInfoFinalNote ?: "" == "1"
    }

    fun setInvoiceFinalPageOption(value: Boolean) {
        if (settings != null) {
            settings!!.invoiceAlwaysShowOptionalInfoFinalNote = if(value) "1" else "0"
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "InvoiceAlwaysShowOptionalInfoFinalNote", if (value) "1" else "0") {}
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "invoiceAlwaysShowOptionalInfoFinalNote", if (value) "1" else "0") {}
            }
        }
    }

    fun getInvoiceFinalPage() : String {
        // The quote and invoice final notes, comment titles and signature titles are separate
        // fields, unlike the shared language defaults.
        return settings?.INVOICE_finalPageNote ?: ""
    }

    fun setInvoiceFinalPage(value: String) {
        if (settings != null) {
            settings!!.INVOICE_finalPageNote = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "INVOICE_finalPageNote", value) {}
            }
        }
    }

    fun getInvoiceOtherCommentsTitle() : String {
        return settings?.INVOICE_otherCommentsTitle ?: ""
    }

    fun setInvoiceOtherCommentsTitle(value: String) {
        if (settings != null) {
            settings!!.INVOICE_otherCommentsTitle = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "INVOICE_otherCommentsTitle", value) {}
            }
        }
    }

    fun getInvoiceLeftSignatureTitle() : String {
        return settings?.INVOICE_LEFT_signatureTitle ?: ""
    }

    fun setInvoiceLeftSignatureTitle(value: String) {
        if (settings != null) {
            settings!!.INVOICE_LEFT_signatureTitle = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "INVOICE_LEFT_signatureTitle", value) {}
            }
        }
    }

    fun getInvoiceRightSignatureTitle() : String {
        return settings?.INVOICE_RIGHT_signatureTitle ?: ""
    }

    fun setInvoiceRightSignatureTitle(value: String) {
        if (settings != null) {
            settings!!.INVOICE_RIGHT_signatureTitle = value
            if (UserManager.currentUser != null) {
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "INVOICE_RIGHT_signatureTitle", value) {}
            }
        }
    }

    fun getInvoiceDefaults() : LanguageDefaultsModel {
        // Reads the same field as getQuoteDefaults.
        return settings?.language ?: LanguageDefaultsModel()
    }

    fun setInvoiceDefaults(value: LanguageDefaultsModel) {
        if (settings != null) {
            settings!!.language = value
            if (UserManager.currentUser != null) {
                // Writes the same "language" key as setQuoteDefaults, so whichever of the two
                // setters runs last decides the stored value.
                FirebaseManager.setSettings(UserManager.currentUser!!.uuid, "language", value) {}
            }
        }
    }

}
