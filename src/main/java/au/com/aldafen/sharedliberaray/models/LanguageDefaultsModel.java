package au.com.aldafen.sharedliberaray.models;

import java.util.HashMap;
import java.util.Map;

/**
 * The titles printed on estimates and invoices, by their English key (e.g. "Estimate", "Invoice", "Total").
 */
public class LanguageDefaultsModel {
    private Map<String, String> estimate = new HashMap<>();
    private Map<String, String> invoice = new HashMap<>();

    public LanguageDefaultsModel() {
        estimate.put("Estimate", "Estimate");
        invoice.put("Invoice", "Invoice");
    }

    public Map<String, String> getEstimate() { return estimate; }
    public void setEstimate(Map<String, String> estimate) { this.estimate = estimate; }
    public Map<String, String> getInvoice() { return invoice; }
    public void setInvoice(Map<String, String> invoice) { this.invoice = invoice; }
}
