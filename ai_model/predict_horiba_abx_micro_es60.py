"""Reads the ASTM message file that RS232.HoribaAbxMicroEs60 saved and prints its results as
JSON: {"results": [{"patient_id", "parameter", "value", "units", "flags", "status"}]}.

Usage: python3 predict_horiba_abx_micro_es60.py --file <message file>
"""
import argparse
import json
import re


def field(fields, index):
    return fields[index].strip() if index < len(fields) else ""


def first_component(value):
    parts = [part.strip() for part in value.split("^") if part.strip()]
    return parts[0] if parts else ""


def test_code(value):
    parts = value.split("^")
    if len(parts) > 3 and parts[3].strip():
        return parts[3].strip()
    named = [part.strip() for part in parts if part.strip()]
    return named[-1] if named else ""


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--file", required=True)
    arguments = parser.parse_args()
    with open(arguments.file, encoding="latin-1") as handle:
        text = handle.read()
    # Frame starts (STX and frame number), ETB/ETX and other control bytes are not part of the records.
    text = re.sub(r"\x02[0-7]?", "", text)
    text = re.sub(r"[\x00-\x09\x0b\x0c\x0e-\x1f]", "", text)
    results = []
    patient_id = ""
    for line in re.split(r"[\r\n]+", text):
        fields = line.strip().split("|")
        if fields[0] == "P":
            patient_id = first_component(field(fields, 3)) or first_component(field(fields, 2)) or patient_id
        elif fields[0] == "O":
            patient_id = first_component(field(fields, 2)) or first_component(field(fields, 3)) or patient_id
        elif fields[0] == "R" and len(fields) > 3:
            results.append({
                "patient_id": patient_id,
                "parameter": test_code(field(fields, 2)),
                "value": field(fields, 3),
                "units": field(fields, 4),
                "flags": field(fields, 6),
                "status": field(fields, 8),
            })
    print(json.dumps({"results": results}))


if __name__ == "__main__":
    main()
