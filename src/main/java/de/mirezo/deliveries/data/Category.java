/*
 * Maps a category number to a drawable icon and a string label, and lets categories travel through
 * Android parcels and be sorted. The constructor picks both resources from the number with a
 * single switch. Only the number is written to a parcel, so reading it back runs the same switch
 * again and rebuilds the same resources. Equality and hashing use the number alone. Sorting puts
 * numbers below 4 first in numeric order and orders the rest by a localized label that is looked
 * up on first use and then cached.
 */
package de.mirezo.deliveries.data;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirezo.deliveries.Deliveries;
import de.mirezo.deliveries.R;

/**
 * Comparable is used without a type argument, so compareTo receives an Object and casts it;
 * comparing with anything other than a Category throws ClassCastException.
 */
public class Category implements Parcelable, Comparable {

    public final int number;
    /**
     * This is an Integer rather than an int so that it can be null when the number has no matching
     * case.
     */
    public final Integer iconRes;
    public final int labelRes;
    /**
     * Filled and cached by getLabel on its first call; it is not written to the parcel.
     */
    private String label;

    /**
     * Accepts any int. For example, new Category(5) gets category_gift and Gift. Numbers outside 1
     * to 37, such as 0, negative values or 40, fall through to the default case.
     */
    public Category(final int number) {
        super();

        this.number = number;

        switch (number) {
            case 1:
                iconRes = R.drawable.category_incoming;
                labelRes = R.string.Incoming;
                break;

            case 2:
                iconRes = R.drawable.category_outgoing;
                labelRes = R.string.Outgoing;
                break;

            case 3:
                iconRes = R.drawable.category_favorite;
                labelRes = R.string.Favorite;
                break;

            case 4:
                iconRes = R.drawable.category_movie;
                labelRes = R.string.Movie;
                break;

            case 5:
                iconRes = R.drawable.category_gift;
                labelRes = R.string.Gift;
                break;

            case 6:
                iconRes = R.drawable.category_heart;
                labelRes = R.string.Heart;
                break;

            case 7:
                iconRes = R.drawable.category_business;
                labelRes = R.string.Business;
                break;

            case 8:
                iconRes = R.drawable.ic_warning;
                labelRes = R.string.Important;
                break;

            case 9:
                iconRes = R.drawable.category_camera;
                labelRes = R.string.Camera;
                break;

            case 10:
                iconRes = R.drawable.category_clothes;
                labelRes = R.string.Clothes;
                break;

            case 11:
                iconRes = R.drawable.category_computer;
                labelRes = R.string.Computer;
                break;

            case 12:
                iconRes = R.drawable.category_game;
                labelRes = R.string.Games;
                break;

            case 13:
                iconRes = R.drawable.category_dishes;
                labelRes = R.string.FoodDishes;
                break;

            case 14:
                iconRes = R.drawable.category_light;
                labelRes = R.string.Light;
                break;

            case 15:
                iconRes = R.drawable.category_music;
                labelRes = R.string.Music;
                break;

            case 16:
                iconRes = R.drawable.category_office;
                labelRes = R.string.OfficeMaterials;
                break;

            case 17:
                iconRes = R.drawable.category_paint;
                labelRes = R.string.Paint;
                break;

            case 18:
                iconRes = R.drawable.category_medicine;
                labelRes = R.string.Medicines;
                break;

            case 19:
                iconRes = R.drawable.category_flower;
                labelRes = R.string.Flowers;
                break;

            case 20:
                iconRes = R.drawable.category_sports;
                labelRes = R.string.Sports;
                break;

            case 21:
                iconRes = R.drawable.category_tool;
                labelRes = R.string.Tools;
                break;

            case 22:
                iconRes = R.drawable.category_electronic;
                labelRes = R.string.Electronics;
                break;

            case 23:
                iconRes = R.drawable.category_mobile;
                labelRes = R.string.Mobile;
                break;

            case 24:
                iconRes = R.drawable.category_tv;
                labelRes = R.string.TV;
                break;

            case 25:
                iconRes = R.drawable.category_bath;
                labelRes = R.string.Bathroom;
                break;

            case 26:
                iconRes = R.drawable.category_car;
                labelRes = R.string.Car;
                break;

            case 27:
                iconRes = R.drawable.category_cosmetic;
                labelRes = R.string.Cosmetics;
                break;

            case 28:
                iconRes = R.drawable.category_home;
                labelRes = R.string.HomeGarden;
                break;

            case 29:
                iconRes = R.drawable.category_fishing;
                labelRes = R.string.Fishing;
                break;

            case 30:
                iconRes = R.drawable.category_furniture;
                labelRes = R.string.Furniture;
                break;

            case 31:
                iconRes = R.drawable.category_hobby;
                labelRes = R.string.Hobby;
                break;

            case 32:
                iconRes = R.drawable.category_household;
                labelRes = R.string.Household;
                break;

            case 33:
                iconRes = R.drawable.category_jewelry;
                labelRes = R.string.Jewelry;
                break;

            case 34:
                iconRes = R.drawable.category_shoe;
                labelRes = R.string.Shoes;
                break;

            case 35:
                iconRes = R.drawable.category_book;
                labelRes = R.string.Books;
                break;

            case 36:
                iconRes = R.drawable.category_animal;
                labelRes = R.string.PetSupplies;
                break;

            case 37:
                iconRes = R.drawable.category_return;
                labelRes = R.string.Returns;
                break;

            // An unmatched number still builds a valid object, but with no icon and the NoneF
            // label, so callers must allow for a null iconRes.
            default:
                iconRes = null;
                labelRes = R.string.NoneF;
                break;
        }
    }

    /**
     * Reads exactly one int, which mirrors writeToParcel, so a category comes back from a parcel
     * as a copy built from the same number.
     */
    public Category(final Parcel in) {
        this(in.readInt());
    }

    public static final Creator CREATOR = new Creator() {

        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // The null check is redundant with instanceof. Two categories with the same number are
        // equal whether or not either one has cached its label.
        return o != null && o instanceof Category && number == ((Category) o).number;
    }

    @Override
    public int hashCode() {
        // The number itself serves as the hash, which stays consistent with equals because both
        // use only the number.
        return number;
    }

    @Override
    public int compareTo(Object another) {
        return compareToCategory((Category) another);
    }

    // Categories below 4 keep their numeric order ahead of all others; the rest sort by label.
    private int compareToCategory(Category category) {
        int result;
        // When this number is below 4, it is compared numerically even against larger numbers. For
        // example, 2 against 10 gives -1, and 3 against 3 gives 0.
        if (number < 4) {
            result = number < category.number ? -1 : number == category.number ? 0 : 1;
        } else if (category.number < 4) {
            // This number is 4 or more, but the other is below 4. Comparing the other way and
            // negating keeps the low numbers first. For example, 10 against 2 gives -(-1), which
            // is 1. The recursion ends because the other category goes straight to the first
            // branch.
            result = -category.compareToCategory(this);
        } else {
            // When both numbers are 4 or more, the order follows the resolved label text with case
            // ignored, so it can change with the device language.
            result = getLabel().compareToIgnoreCase(category.getLabel());
        }

        return result;
    }

    private String getLabel() {
        if (label == null) {
            // Resolves the string through the object returned by Deliveries.getAppContext().
            // Because the result is cached per instance, a later change of locale is not reflected
            // for that instance.
            label = Deliveries.getAppContext().getString(labelRes);
        }
        return label;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the number; the cached label and the resource ids are recomputed when the
        // object is read back.
        dest.writeInt(number);
    }

}
