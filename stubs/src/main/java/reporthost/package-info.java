/** Stand-in: the report host's own entry points (data store, report host and its main). */
package reporthost;
