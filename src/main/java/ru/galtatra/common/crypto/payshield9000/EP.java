/*
 * Maps four codes to texts on public key encoding type, conformance to encoding rules, licensing
 * and code 68.
 */
package ru.galtatra.common.crypto.payshield9000;

class EP extends SpecificError {
    @Override
    protected void fill() {
        map.put("03", "Invalid public key encoding type");
        map.put("04", "Public key does not conform to encoding rules");
        map.put("47", "Algorithm not licensed");
        map.put("68", "Command disabled or a standard error code");
    }
}
