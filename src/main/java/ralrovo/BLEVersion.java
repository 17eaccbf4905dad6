/*
 * Static switches; useLittleEndian copies useNewCharacteristics only once, when the class
 * initializes.
 */
package ralrovo;

class BLEVersion {

    static boolean useNewCharacteristics = true;
    static boolean useLittleEndian = useNewCharacteristics;

}
