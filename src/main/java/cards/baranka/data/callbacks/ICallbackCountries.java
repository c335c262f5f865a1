/*
 * Receives the parsed list of countries once that request succeeds.
 */
package cards.baranka.data.callbacks;

import cards.baranka.data.dataModels.Country;

import java.util.List;

public interface ICallbackCountries extends ICallbackBase{
    void Success(List<Country> countries);
}
