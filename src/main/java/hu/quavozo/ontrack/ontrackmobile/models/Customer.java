/*
 * Holds a customer's name, postal address parts, phone, email, a loading address id and
 * coordinates, and formats the address as one line. The name and address getters turn null into an
 * empty string, while phone, email and loading address id come back as stored. equals and hashCode
 * work on the raw fields, so null and an empty value differ there even though the getters show
 * both as empty.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class Customer implements Cloneable {
    private String name;
    private String country;
    private String zip;
    private String city;
    private String address;
    private String phoneNumber;
    private String email;
    private String loadingAddressId;
    private double lat;
    private double lon;

    public String getName() {
        return name == null ? "" : name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country == null ? "" : country;
    }
    public void setCountry(String country) {
        this.country = country;
    }

    public String getZip() {
        return zip == null ? "" : zip;
    }
    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city == null ? "" : city;
    }
    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address == null ? "" : address;
    }
    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLoadingAddressId() {
        return loadingAddressId;
    }
    public void setLoadingAddressId(String loadingAddressId) {
        this.loadingAddressId = loadingAddressId;
    }

    public double getLat() {
        return lat;
    }
    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }
    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * Reads the raw fields and joins the parts that are present, with "-" after the country, a
     * space before the city and ", " before the street address; each separator is added only when
     * text already precedes it. Country and zip are skipped when null or empty, city and address
     * when null or the literal text "null", so an empty city or address is still appended. For
     * example "HU", "1234", "Town" and "Main 1" give "HU-1234 Town, Main 1", while zip "1234" with
     * address "Main 1" alone gives "1234, Main 1".
     */
    public String getAddressString() {
        String addressString = "";

        if (country != null && !"".equals(country)) {
            addressString += country;
        }
        if (zip != null && !"".equals(zip)) {
            if (!addressString.equals("")) {
                addressString += "-";
            }
            addressString += zip;
        }
        if (city != null && !city.equals("null")) {
            if (!addressString.equals("")) {
                addressString += " ";
            }
            addressString += city;
        }
        if (address != null && !address.equals("null")) {
            if (!addressString.equals("")) {
                addressString += ", ";
            }
            addressString += address;
        }
        return addressString;
    }

    /**
     * Prints raw values, so a missing field shows as null; email, loading address id and
     * coordinates are left out.
     */
    @Override
    public String toString() {
        return "Customer{" +
                "name='" + name + '\'' +
                ", country='" + country + '\'' +
                ", zip='" + zip + '\'' +
                ", city='" + city + '\'' +
                ", address='" + address + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }

    /**
     * Compares name, country, zip, city, address and phone only, so email, loading address id, lat
     * and lon don't affect equality; hashCode combines the same six fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (!(o instanceof Customer)){
            return false;
        }

        Customer customer = (Customer) o;

        if (name != null ? !name.equals(customer.name) : customer.name != null) return false;
        if (country != null ? !country.equals(customer.country) : customer.country != null) return false;
        if (zip != null ? !zip.equals(customer.zip) : customer.zip != null) return false;
        if (city != null ? !city.equals(customer.city) : customer.city != null) return false;
        if (address != null ? !address.equals(customer.address) : customer.address != null) return false;
        return phoneNumber != null ? phoneNumber.equals(customer.phoneNumber) : customer.phoneNumber == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (zip != null ? zip.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
        return result;
    }
}
