/*
 * Plain model Gson fills from each element of the parks array.
 */
package cards.baranka.data.dataModels;

/**
 * A park the client belongs to; customerId is what later requests send as customerId.
 */
public class ClientPark {
    public String customerId;
    public String name;
}
