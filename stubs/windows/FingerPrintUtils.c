/*
 * Stand-in for the native FingerPrintUtils library of the Windows fingerprint fragment, not the
 * real one: it answers WMI and registry reads from the stand-in machine's table
 * (WIN_STANDIN_TABLE, else the TABLE path it was built with), one "Class:Property=value" or
 * "Name=value" line each. Like the wrapper expects, a WMI read gives the first instance's value.
 * There is one context: initContext refuses while one is open, until releaseContext closes it.
 * Build: gcc -shared -fPIC -DTABLE='"PATH"' -o DIR/liblib/FingerPrintUtils64.so FingerPrintUtils.c
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *table;

static int lookup(const char *key, char *result, int resultLength) {
	char line[1024];
	size_t keyLength = strlen(key);
	rewind(table);
	while (fgets(line, sizeof line, table)) {
		line[strcspn(line, "\r\n")] = 0;
		if (strncmp(line, key, keyLength) == 0 && line[keyLength] == '=') {
			snprintf(result, resultLength, "%s", line + keyLength + 1);
			return 1;
		}
	}
	return 0;
}

int initContext(const char *source, char *error, int errorLength) {
	const char *path = getenv("WIN_STANDIN_TABLE");
	if (table) {
		snprintf(error, errorLength, "Cannot connect to %s: a context is already open", source);
		return 0;
	}
	table = fopen(path ? path : TABLE, "r");
	if (!table) {
		snprintf(error, errorLength, "Cannot connect to %s: no table at %s", source, path ? path : TABLE);
		return 0;
	}
	return 1;
}

void releaseContext(void) {
	if (table) {
		fclose(table);
		table = NULL;
	}
}

int getHardwareValue(const char *object, const char *property, const char *where, char *result, int resultLength,
		char *error, int errorLength) {
	char key[512];
	snprintf(key, sizeof key, "%s:%s", object, property);
	if (!table || !lookup(key, result, resultLength)) {
		snprintf(error, errorLength, "No instance of %s", key);
		return 0;
	}
	return 1;
}

int getHKLMRegistryValue(const char *key, const char *property, char *result, int resultSize) {
	FILE *context = table;
	int opened = table != NULL || initContext(key, result, resultSize);
	int found = opened && lookup(property, result, resultSize);
	if (!found) {
		result[0] = 0;
	}
	if (!context) {
		releaseContext();
	}
	return found;
}
