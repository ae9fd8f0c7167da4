package belveto;

/**
 * Adds no members to AGMEM and behaves exactly like the base list.
 */
class AGNOTE extends AGMEM {
}
