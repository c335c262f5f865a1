/*
 * Models provider categories. A decoded icon bitmap can be attached to each category after it is
 * loaded, and getCategories returns the stored list itself, not a copy.
 */
package cards.baranka.data.dataModels;

import android.graphics.Bitmap;

import java.util.List;

public class ApiResponseGetProviderCategories extends ApiResponse{
    private List<ProviderCategory> response;

    public List<ApiResponseGetProviderCategories.ProviderCategory> getCategories() { return response;}

    public class ProviderCategory {
        public int id;
        public String name;
        public String photo;
        public Bitmap bitmap;

        /**
         * Writes the same field exposed as the public bitmap, so either route replaces the icon.
         */
        public void setIcon(Bitmap icon){
            this.bitmap = icon;
        }
    }

}
