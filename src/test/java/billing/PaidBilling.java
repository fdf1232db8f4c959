package billing;

/** Test-only switch of the billing stand-in: purchases complete while it is on. */
public class PaidBilling {
    public static void set(boolean paid) {
        Billing.paid = paid;
    }
}
