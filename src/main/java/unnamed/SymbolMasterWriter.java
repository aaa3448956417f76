package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SymbolMasterWriter {
  public static SymbolMasterWriter instance = null;

  /** Hashtable of DelimitedProperties where key is the Exchange code */
  private Hashtable tables = new Hashtable();

  /** Last version read for each Exchange code */
  private Hashtable versions = new Hashtable();

  public static SymbolMasterWriter getInstance() {
    return instance;
  }

  public SymbolMasterWriter() {
    instance = this;
  }

  public void uploadSymbolMaster(String exchange) {
    DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();
    CallableStatement st = null;

    DelimitedProperties data = null;
    Enumeration symbollist = getKeys(exchange);

    data = (DelimitedProperties) tables.get(exchange);
    System.out.println("<SymbolMasterWriter> Updating Symbol Master information at DB for " + exchange);

    while (symbollist.hasMoreElements()) {
      try {
        String sym = (String) symbollist.nextElement();
        String[] row = ((String) data.get(sym)).split("\u001c");
        st = dbc.prepareCall("{call ESP_INSERT_UPDATE_REMOTE_SYMBOL_MAP(?,?,?,?,?,?,?,?,?,?,?,?)}");
        st.setString(1, exchange);
        st.setString(2, sym);
        st.setString(3, MarketDataCache.getInstance().getCodeByExchange(exchange));
        try {
          st.setInt(4, Integer.parseInt(row[0]));
        } catch (Exception e) {
          st.setInt(4, 0);
        }
        st.setString(5, row[1]);     // category
        st.setString(6, parseField(row[2], 0));     // symbol description 1
        st.setString(7, parseField(row[2], 1));      // symbol description 2
        st.setString(8, row[3]);     // sector
        st.setString(9, row[4]);     // currency
        st.setString(10, parseField(row[6], 0));      // symbol short description 1
        st.setString(11, parseField(row[6], 1));     //symbol short description 2

        try {
          st.setString(12, row[7]);
        } catch (Exception e) {
          st.setString(12, " ");
        }

        st.execute();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (st != null) st.close();
        } catch (SQLException ex1) {
        }
        st = null;
      }

    }
    ServerConfig.setSetting("LAST_STOCKMASTER_VERSION", getVersion(exchange) + "");
    ServerConfig.saveSettings();
  }

  public void writeSymbolMaster(String exchange) {
    int cnt = 0;
    ResultSet rst = null;
    PreparedStatement ps = null;

    DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();

    DelimitedProperties data = null;
    Enumeration symbollist = getKeys(exchange);

    data = (DelimitedProperties) tables.get(exchange);
    System.out.println("<SymbolMasterWriter> Updating Symbol Master information at DB for " + exchange);

    while (symbollist.hasMoreElements()) {
      try {
        String sym = (String) symbollist.nextElement();
        String[] row = ((String) data.get(sym)).split("\u001c");
        ps = dbc.getConnection().prepareStatement("SELECT count(*) FROM ESP_SYMBOLMAP WHERE Exchange=? AND Symbol=?");

        try {
          ps.setString(1, exchange);
        } catch (Exception ex) {
          ps.setString(1, " ");
        }
        try {
          ps.setString(2, sym);
        } catch (Exception ex) {
          ps.setString(2, " ");
        }
        rst = ps.executeQuery();
        while (rst.next()) {
          cnt = rst.getInt(1);
        }
        ps.close();
        if (cnt == 0) {
          ps = dbc.getConnection().prepareStatement("INSERT INTO ESP_SYMBOLMAP ([Exchange], [Symbol], [ExchangeCode], [InstrumentType], [Category], [SYMBOLDESCRIPTION_1], [SYMBOLDESCRIPTION_2], [SYMBOLSHORTDESCRIPTION_1], [SYMBOLSHORTDESCRIPTION_2], [SECTOR], [CURRENCY], [LASTUPDATED], [IS_ACTIVE])  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
          try {
            ps.setString(1, exchange);
          } catch (Exception ex) {
            ps.setString(1, " ");
          }
          try {
            ps.setString(2, sym);
          } catch (Exception ex) {
            ps.setString(2, " ");
          }
          try {
            ps.setString(3, MarketDataCache.getInstance().getCodeByExchange(exchange));
          } catch (Exception ex) {
            ps.setString(3, " ");
          }
          try {
            ps.setInt(4, Integer.parseInt(row[0].trim()));
          } catch (Exception ex) {
            ps.setInt(4, 0);
          }
          try {
            ps.setString(5, row[1].trim());
          } catch (Exception ex) {
            ps.setString(5, " ");
          }
          ps.setString(6, parseField(row[2], 0));
          ps.setString(7, parseField(row[2], 1));
          ps.setString(8, parseField(row[6], 0));
          ps.setString(9, parseField(row[6], 1));
          try {
            ps.setString(10, row[3]);
          } catch (Exception ex) {
            ps.setString(10, " ");
          }
          try {
            ps.setString(11, row[4]);
          } catch (Exception ex) {
            ps.setString(11, " ");
          }
          try {
            ps.setTimestamp(12, new java.sql.Timestamp(Long.parseLong(row[16].trim())));
          } catch (Exception ex) {
            ps.setTimestamp(12, new java.sql.Timestamp(System.currentTimeMillis()));
          }
          
          ps.setInt(13, 1);
          ps.executeUpdate();
          dbc.getConnection().commit();
        } else {

          ps = dbc.getConnection().prepareStatement("UPDATE ESP_SYMBOLMAP SET [InstrumentType]=?, [Category]=?, [SYMBOLDESCRIPTION_1]=?, [SYMBOLDESCRIPTION_2]=?, [SYMBOLSHORTDESCRIPTION_1]=?, [SYMBOLSHORTDESCRIPTION_2]=?, [SECTOR]=?, [CURRENCY]=?, [LASTUPDATED]=?, [IS_ACTIVE]=?  WHERE [Exchange] =? AND [Symbol] =?");
          try {
            ps.setInt(1, Integer.parseInt(row[0].trim()));
          } catch (Exception ex) {
            ps.setInt(1, 0);
          }
          try {
            ps.setString(2, row[1].trim());
          } catch (Exception ex) {
            ps.setString(2, " ");
          }
          ps.setString(3, parseField(row[2], 0));
          ps.setString(4, parseField(row[2], 1));
          ps.setString(5, parseField(row[6], 0));
          ps.setString(6, parseField(row[6], 1));

          try {
            ps.setString(7, row[3]);
          } catch (Exception ex) {
            ps.setString(7, " ");
          }
          try {
            ps.setString(8, row[4]);
          } catch (Exception ex) {
            ps.setString(8, " ");
          }

          try {
            ps.setTimestamp(9, new java.sql.Timestamp(Long.parseLong(row[16].trim())));
          } catch (Exception ex) {
            ps.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
          }
          ps.setInt(10, 1);
          try {
            ps.setString(11, exchange);
          } catch (Exception ex) {
            ps.setString(11, " ");
          }
          try {
            ps.setString(12, sym);
          } catch (Exception ex) {
            ps.setString(12, " ");
          }
          ps.executeUpdate();
          dbc.getConnection().commit();
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {

        try {
          if (rst != null) rst.close();
        } catch (SQLException ex1) {
        }
        try {
          if (ps != null) ps.close();
        } catch (SQLException ex1) {
        }
      }
    }

    // Save to file
    MarketDataCache.getInstance().getDataStore(exchange).saveFile("./zipfiles/stockmaster", exchange, "version.dll", (getVersion(exchange) + "").getBytes());
  }

  /**
   * Gets one part of a '|' separated value to be stored to Database.
   * @param field String the value to parse (e.g. 'CODE|Description')
   * @param index int 0 returns the part before the '|', any other value returns the unescaped part after it
   * @return String the specified field that will be stored to database, or "N/A" if it cannot be parsed
   */
  private final String parseField(String field, int index) {
    try {
      if (index == 0) {
        return field.substring(0, field.indexOf("|"));
      } else {
        // Unicode Transform
        return UnicodeEscapes.unescape(field.substring(field.indexOf("|") + 1));
      }
    } catch (Exception ex) {
      return "N/A";
    }
  }

  public void loadStockMaster(String exch, String consolidatedExchange) {
    float currentVersion = 0;
    DelimitedProperties data = new DelimitedProperties("\u0002");
    try {
      data.loadFromString("./system/" + exch + "/market.msf");
      tables.put(exch, data);
      versions.remove(exch);
    } catch (Exception e) {
      e.printStackTrace();
    }
    data = null;
    try {
      currentVersion = Float.parseFloat(new String(readFile("./zipfiles/stockmaster/" + exch + "/version.dll")));
    } catch (Exception ex) {
      currentVersion = 0;
    }

    if (getVersion(exch) <= currentVersion) {
      writeSymbolMasterAs(exch, consolidatedExchange);
    }
  }

  public void writeSymbolMasterAs(String exch, String consolidatedExchange) {
    int cnt = 0;
    ResultSet rst = null;
    PreparedStatement ps = null;
    final String xchn;

    if (consolidatedExchange != null) {
      xchn = consolidatedExchange;
    } else {
      xchn = exch;
    }

    DbConnector dbc = AppConfig.getInstance().getListener().getPriceDb();

    DelimitedProperties data = null;
    Enumeration symbollist = getKeys(exch);

    data = (DelimitedProperties) tables.get(exch);
    System.out.println("<SymbolMasterWriter> Updating Symbol Master information at DB for " + exch);

    while (symbollist.hasMoreElements()) {
      try {
        String sym = (String) symbollist.nextElement();
        String[] row = ((String) data.get(sym)).split("\u001c");
        ps = dbc.getConnection().prepareStatement("SELECT count(*) FROM ESP_SYMBOLMAP WHERE Exchange=? AND Symbol=?");

        try {
          ps.setString(1, xchn);
        } catch (Exception ex) {
          ps.setString(1, " ");
        }
        try {
          ps.setString(2, sym);
        } catch (Exception ex) {
          ps.setString(2, " ");
        }
        rst = ps.executeQuery();
        while (rst.next()) {
          cnt = rst.getInt(1);
        }
        ps.close();
        if (cnt == 0) {
          ps = dbc.getConnection().prepareStatement("INSERT INTO ESP_SYMBOLMAP ([Exchange], [Symbol], [ExchangeCode], [InstrumentType], [Category], [SYMBOLDESCRIPTION_1], [SYMBOLDESCRIPTION_2], [SYMBOLSHORTDESCRIPTION_1], [SYMBOLSHORTDESCRIPTION_2], [SECTOR], [CURRENCY], [LASTUPDATED], [IS_ACTIVE])  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
          try {
            ps.setString(1, xchn);
          } catch (Exception ex) {
            ps.setString(1, " ");
          }
          try {
            ps.setString(2, sym);
          } catch (Exception ex) {
            ps.setString(2, " ");
          }
          try {
            ps.setString(3, MarketDataCache.getInstance().getCodeByExchange(exch));
          } catch (Exception ex) {
            ps.setString(3, " ");
          }
          try {
            ps.setInt(4, Integer.parseInt(row[0].trim()));
          } catch (Exception ex) {
            ps.setInt(4, 0);
          }
          try {
            ps.setString(5, row[1].trim());
          } catch (Exception ex) {
            ps.setString(5, " ");
          }
          ps.setString(6, parseField(row[2], 0));
          ps.setString(7, parseField(row[2], 1));
          ps.setString(8, parseField(row[6], 0));
          ps.setString(9, parseField(row[6], 1));
          try {
            ps.setString(10, row[3]);
          } catch (Exception ex) {
            ps.setString(10, " ");
          }
          try {
            ps.setString(11, row[4]);
          } catch (Exception ex) {
            ps.setString(11, " ");
          }
          try {
            ps.setTimestamp(12, new java.sql.Timestamp(Long.parseLong(row[16].trim())));
          } catch (Exception ex) {
            ps.setTimestamp(12, new java.sql.Timestamp(System.currentTimeMillis()));
          }
          
          ps.setInt(13, 1);
          ps.executeUpdate();
          dbc.getConnection().commit();
        } else {

          ps = dbc.getConnection().prepareStatement("UPDATE ESP_SYMBOLMAP SET [InstrumentType]=?, [Category]=?, [SYMBOLDESCRIPTION_1]=?, [SYMBOLDESCRIPTION_2]=?, [SYMBOLSHORTDESCRIPTION_1]=?, [SYMBOLSHORTDESCRIPTION_2]=?, [SECTOR]=?, [CURRENCY]=?, [LASTUPDATED]=?, [IS_ACTIVE]=?  WHERE [Exchange] =? AND [Symbol] =?");
          try {
            ps.setInt(1, Integer.parseInt(row[0].trim()));
          } catch (Exception ex) {
            ps.setInt(1, 0);
          }
          try {
            ps.setString(2, row[1].trim());
          } catch (Exception ex) {
            ps.setString(2, " ");
          }
          ps.setString(3, parseField(row[2], 0));
          ps.setString(4, parseField(row[2], 1));
          ps.setString(5, parseField(row[6], 0));
          ps.setString(6, parseField(row[6], 1));

          try {
            ps.setString(7, row[3]);
          } catch (Exception ex) {
            ps.setString(7, " ");
          }
          try {
            ps.setString(8, row[4]);
          } catch (Exception ex) {
            ps.setString(8, " ");
          }

          try {
            ps.setTimestamp(9, new java.sql.Timestamp(Long.parseLong(row[16].trim())));
          } catch (Exception ex) {
            ps.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
          }
          ps.setInt(10, 1);
          try {
            ps.setString(11, xchn);
          } catch (Exception ex) {
            ps.setString(11, " ");
          }
          try {
            ps.setString(12, sym);
          } catch (Exception ex) {
            ps.setString(12, " ");
          }
          ps.executeUpdate();
          dbc.getConnection().commit();
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {

        try {
          if (rst != null) rst.close();
        } catch (SQLException ex1) {
        }
        try {
          if (ps != null) ps.close();
        } catch (SQLException ex1) {
        }
      }
    }

    // Save to file
    MarketDataCache.getInstance().getDataStore(exch).saveFile("./zipfiles/stockmaster", exch, "version.dll", (getVersion(exch) + "").getBytes());
  }

  public void reloadStockMaster(String exchange) {
    float currentVersion = 0;
    DelimitedProperties data = new DelimitedProperties("\u0002");
    try {
      data.loadFromString("./system/" + exchange + "/market.msf");
      tables.put(exchange, data);
      versions.remove(exchange);
    } catch (Exception e) {
      e.printStackTrace();
    }
    data = null;
    try {
      currentVersion = Float.parseFloat(new String(readFile("./zipfiles/stockmaster/" + exchange + "/version.dll")));
    } catch (Exception ex) {
      currentVersion = 0;
    }

    if (getVersion(exchange) <= currentVersion) {
      writeSymbolMaster(exchange);
    }
  }

  public void extractStockMaster(File zipfile, String exchange, String consolidatedExchange) {
    // Extract the file
    synchronized ("FILE_EXTRACT_LOCK") {
      ZipInputStream in = null;
      FileOutputStream out = null;
      try {
        System.out.println("<SymbolMasterWriter> Extracting received StockMaster file for " + exchange);
        byte[] buf = new byte[1000];
        in = new ZipInputStream(new FileInputStream(zipfile));

        // Create the directory if non-existent
        File dr = new File("system/" + exchange);
        if (!dr.exists()) {
          dr.mkdirs();
        }

        ZipEntry ze = in.getNextEntry();

        while (ze != null) {
          File target = new File(dr, ze.getName());
          if (isWithinDirectory(dr, target)) {
            out = new FileOutputStream(target);
            int len = 0;

            while ((len = in.read(buf)) != -1) {
              out.write(buf, 0, len);
            }

            // Close writing stream
            out.flush();
            out.close();
            out = null;
          }
          in.closeEntry();
          ze = null;
          ze = in.getNextEntry();
        }

        // Close the zip stream
        in.close();
        in = null;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try { if (out != null) out.close(); } catch (IOException ex) { }
        try { if (in != null) in.close(); } catch (IOException ex) { }
      }
    }
    Runtime.getRuntime().gc();
    loadStockMaster(exchange, consolidatedExchange);
  }

  public void extractAndReloadStockMaster(File zipfile, String exchange) {
    // Extract the file
    synchronized ("FILE_EXTRACT_LOCK") {
      ZipInputStream in = null;
      FileOutputStream out = null;
      try {
        System.out.println("<SymbolMasterWriter> Extracting received StockMaster file for " + exchange);
        byte[] buf = new byte[1000];
        in = new ZipInputStream(new FileInputStream(zipfile));

        // Create the directory if non-existent
        File dr = new File("system/" + exchange);
        if (!dr.exists()) {
          dr.mkdirs();
        }

        ZipEntry ze = in.getNextEntry();

        while (ze != null) {
          File target = new File(dr, ze.getName());
          if (isWithinDirectory(dr, target)) {
            out = new FileOutputStream(target);
            int len = 0;

            while ((len = in.read(buf)) != -1) {
              out.write(buf, 0, len);
            }

            // Close writing stream
            out.flush();
            out.close();
            out = null;
          }
          in.closeEntry();
          ze = null;
          ze = in.getNextEntry();
        }

        // Close the zip stream
        in.close();
        in = null;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try { if (out != null) out.close(); } catch (IOException ex) { }
        try { if (in != null) in.close(); } catch (IOException ex) { }
      }
    }
    Runtime.getRuntime().gc();
    reloadStockMaster(exchange);
  }

  /**
   * Recompresses each entry of the given zip into its own zip file under basedir/xchg[/type].
   * @param basedir String the base directory to write to
   * @param xchg String the exchange sub directory
   * @param type String the optional type sub directory, may be null
   * @param zipfile File the zip file to extract
   */
  public void archiveFile(String basedir, String xchg, String type, File zipfile) {
    archiveFileWithSuffix(basedir, xchg, type, zipfile, null);
  }

  private final void archiveFileWithSuffix(String basedir, String xchg, String type, File zipfile, String suffix) {
    if (zipfile == null) return;

    ZipInputStream zis = null;
    // Delete previous file if it exists
    basedir = basedir.toLowerCase();
    if (xchg != null) xchg = xchg.toLowerCase();
    if (type != null) type = type.toLowerCase();

    try {
      File od = null;
      if (type == null) {
        od = new File(basedir + "/" + xchg);
      } else {
        od = new File(basedir + "/" + xchg + "/" + type);
      }

      od.delete();
    } catch (Exception e) {
    }

    byte[] buffer = new byte[1024];
    int len;
    try {
      zis = new ZipInputStream(new FileInputStream(zipfile));
      ZipEntry entry;

      while (true) {
        try {
          entry = zis.getNextEntry();
          if (entry == null) {
            break;
          }
          ByteArrayOutputStream appbaos = new ByteArrayOutputStream();
          ZipOutputStream appzos = new ZipOutputStream(appbaos);
          appzos.setLevel(Deflater.BEST_COMPRESSION);
          appzos.setMethod(ZipOutputStream.DEFLATED);
          // Get the filename, does care if there is other folder structure
          File f = new File(entry.getName());
          String name = f.getName();
          int dotIndex = name.indexOf(".");
          // Put a datafile in it

          if (suffix != null) {
            if (dotIndex > 0) {
              appzos.putNextEntry(new ZipEntry(name.substring(0, dotIndex) + suffix));
            } else {
              appzos.putNextEntry(new ZipEntry(name + suffix));
            }
          } else {
            appzos.putNextEntry(new ZipEntry("data"));
          }

          // Compress the dat file in it
          if (dotIndex > 0) {
            name = name.substring(0, dotIndex) + ".zip";
          }

          FileOutputStream fos = null;
          try {
            if (type == null) {
              fos = new FileOutputStream(basedir + "/" + xchg + "/" + name, false);
            } else {
              fos = new FileOutputStream(basedir + "/" + xchg + "/" + type + "/" + name, false);
            }
          } catch (Exception ex1) {
            // If the folder structure is non-existent, just create the missing portions
            try {
              try {
                File d = new File(basedir);
                d.mkdirs();
              } catch (Exception e) {
              }
              try {
                File d = new File(basedir + "/" + xchg);
                d.mkdirs();
              } catch (Exception e) {
              }
              if (type != null) {
                try {
                  File d = new File(basedir + "/" + xchg + "/" + type);
                  d.mkdirs();
                } catch (Exception e) {
                }
              }

              // Try again
              if (type == null) {
                fos = new FileOutputStream(basedir + "/" + xchg + "/" + name, false);
              } else {
                fos = new FileOutputStream(basedir + "/" + xchg + "/" + type + "/" + name, false);
              }

            } catch (Exception e) {
              fos = null;
            }

          } // end of try-catch
          // Read the next entry from the zip and write it to file
          while ((len = zis.read(buffer)) != -1) {
            appzos.write(buffer, 0, len);
          }
          appzos.closeEntry();
          appzos.flush();
          appzos.finish();
          zis.closeEntry();
          buffer = appbaos.toByteArray();
          appzos.close();
          fos.write(buffer);
          fos.close();
          appbaos = null;
          appzos = null;
          fos = null;
          f = null;
        } catch (Exception ex) {
        }
        sleep(100);
      } // end of while
      zis.close();
      zis = null;
    } catch (Exception e) {
    }
  }

  private static boolean isWithinDirectory(File dir, File target) throws IOException {
    String base = dir.getCanonicalPath() + File.separator;
    return target.getCanonicalPath().startsWith(base);
  }

  private final Enumeration getKeys(String exchange) {
    return ((DelimitedProperties) tables.get(exchange)).keys();
  }

  public float getVersion(String exchange) {
    try {
      String version = (String) ((DelimitedProperties) tables.get(exchange)).get("VERSION");
      ((DelimitedProperties) tables.get(exchange)).remove("VERSION");
      if (version != null) versions.put(exchange, version); else version = (String) versions.get(exchange);
      if (version == null) return 0; else return Float.parseFloat(version);
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  public byte[] readFile(String sfile) {
    FileInputStream in = null;
    byte[] b = null;
    try {
      in = new FileInputStream(sfile);
      b = new byte[in.available()];
      in.read(b);
      in.close();
    } catch (Exception e) {
      b = null;
    } finally {
      in = null;
    }
    return b;
  }

  /**
   * Makes current thread sleep for a number of milliseconds
   * @param msecs int time in milliseconds to sleep the thread
   */
  private final void sleep(int msecs) {
    try {
      Thread.sleep(msecs);
    } catch (Exception ex) {
    }
  } // end sleep
}
