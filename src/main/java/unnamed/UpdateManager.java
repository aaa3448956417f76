package unnamed;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

public class UpdateManager extends Thread {

	public static Hashtable<String, String> twSizes=new Hashtable<String, String>();
	public static Hashtable<String, String> twV9Sizes=new Hashtable<String, String>();
	public static Hashtable<String, String> pronetSizes=new Hashtable<String, String>();
	public static Hashtable<String, String> scmSizes=new Hashtable<String, String>();
	
	public static Hashtable<String, String> pronetHashes=new Hashtable<String, String>();
	public static Hashtable<String, String> twHashes=new Hashtable<String, String>();
	public static Hashtable<String, String> twV9Hashes=new Hashtable<String, String>();
	public static Hashtable<String, String> scmHashes=new Hashtable<String, String>();

	private static ArrayList<String> twVersions=new ArrayList<String>();
	private static ArrayList<String> twHashList=new ArrayList<String>();
	
	private static ArrayList<String> twV9Versions=new ArrayList<String>();
	private static ArrayList<String> twV9HashList=new ArrayList<String>();
	
	private static ArrayList<String> pronetVersions=new ArrayList<String>();
	private static ArrayList<String> pronetHashList=new ArrayList<String>();
	
	private static ArrayList<String> scmVersions=new ArrayList<String>();
	private static ArrayList<String> scmHashList=new ArrayList<String>();
	
	public static int scmPos=0;
	public static int twPos=0;
	public static int twV9Pos=0;
	public static int pronetPos=0;
	
	public static String twProduct="tw";
	public static String twV9Product="twv9";
	public static String pronetProduct="pronet";
	public static String omsProduct="oms";
	
	public UpdateManager(){
		loadLocalUpdates();
		scanScmUpdates();
		setPriority(Thread.NORM_PRIORITY+3);
		start();
	}
	public void run(){
		ThreadCounter.count++;
		boolean serverStatus=true;
		try{
			while(serverStatus ){
				checkProductUpdates();
				checkScmUpdates();
				pause(60000); //Sleep one minute between checks
			}
		}catch(Exception e){}
		ThreadCounter.count--;
	}
	public static void registerProductUpdate(String data){
		String[] dataValues=data.split("\u0019");
		String version=dataValues[0];
		String hash=dataValues[1];
		String curHash=null;
		DataInputStream reader=null;
		FileInputStream stream=null;
		int productType=1;
		try{
			productType=Integer.parseInt(dataValues[2]);
		}catch(Exception e){
			productType=1;
		}
		String directory=null;
		switch(productType){
			case 1:
				directory=UpdateManager.twProduct;
				if(UpdateManager.twVersions.indexOf(version)==-1){
					UpdateManager.twVersions.add(version);
				}
				if(UpdateManager.twHashList.indexOf(hash)==-1){
					UpdateManager.twHashList.add(hash);
				}
				break;
			case 24:
				directory=UpdateManager.twV9Product;
				if(UpdateManager.twV9Versions.indexOf(version)==-1){
					UpdateManager.twV9Versions.add(version);
				}
				if(UpdateManager.twV9HashList.indexOf(hash)==-1){
					UpdateManager.twV9HashList.add(hash);
				}
				break;
			case 18:
				directory=UpdateManager.pronetProduct;
				if(UpdateManager.pronetVersions.indexOf(version)==-1){
					UpdateManager.pronetVersions.add(version);
				}
				if(UpdateManager.pronetHashList.indexOf(hash)==-1){
					UpdateManager.pronetHashList.add(hash);
				}
				break;
			default:
				LogManager.logServer("<SERVER> Product type not supportted = "+data);
				return;
		}
		try{
			stream=new FileInputStream("./productupdates/"+directory+"/"+version+"/hash.dll");
			reader=new DataInputStream(stream);
			curHash=reader.readLine();
		}catch(Exception e){
		}finally{
			try{
				if(stream!=null) stream.close();
			}catch(Exception e){}
		}
		if(curHash==null || !curHash.equals(hash)){
			System.out.println(version+" cHash = "+curHash);
			switch(productType){
				case 1:
					QueueRegistry.getClientQueue().add("72"+"\u0002"+version+"\u0019"+0);
					break;
				case 24:
					QueueRegistry.getClientQueue().add("513"+"\u0002"+version+"\u0019"+0);
					break;
				case 18:
					QueueRegistry.getClientQueue().add("212"+"\u0002"+version+"\u0019"+0);
					break;
				default:
					break;
			}
		}
		reader=null;
		stream=null;
		directory=null;
	}
	public static void registerScmUpdate(String data){
		String[] dataValues=data.split("\u0019");
		String version=dataValues[0];
		String hash=dataValues[1];
		String curHash=null;
		DataInputStream reader=null;
		FileInputStream stream=null;
		if(UpdateManager.scmVersions.indexOf(version)==-1){
			UpdateManager.scmVersions.add(version);
		}
		if(UpdateManager.scmHashList.indexOf(hash)==-1){
			UpdateManager.scmHashList.add(hash);
		}
		try{
			stream=new FileInputStream("./productupdates/scm/"+version+"/hash.dll");
			reader=new DataInputStream(stream);
			curHash=reader.readLine();
		}catch(Exception e){
		}finally{
			try{
				if(stream!=null) stream.close();
			}catch(Exception e){}
		}
		if(curHash==null || !curHash.equals(hash)){
			QueueRegistry.getClientQueue().add("75"+"\u0002"+version+"\u0019"+0);
		}
		reader=null;
		stream=null;
	}
	public static String getTwHash(String version){
		return UpdateManager.twHashes.get(version);
	}
	public static String getScmHash(String version){
		return UpdateManager.scmHashes.get(version);
	}
	public static String getPronetHash(String version){
		return UpdateManager.pronetHashes.get(version);
	}
	public static String getTwV9Hash(String version){
		return UpdateManager.twV9Hashes.get(version);
	}
	private final void pause(int time){
		try{
			Thread.sleep(time);
		}catch(Exception e){}
	}
	private final void loadLocalUpdates(){
		String[] products={twProduct,pronetProduct,twV9Product};
		for(int i=0;i<products.length;i++){
			String hash="";
			try{
					FileInputStream stream=null;
					DataInputStream reader=null;
					int size=0;
					String[] folders=new File("./productupdates/"+products[i]).list();
					for(int k=0;k<folders.length;k++){
						try{
							stream=new FileInputStream("./productupdates/"+products[i]+"/"+folders[k]+"/updates.dat");
							size=stream.available();
							if(size>0){
								switch(i){
									case 0://TW product type
										UpdateManager.twSizes.put(folders[k], ""+size);
										break;
									case 1://ProNet Product type
										UpdateManager.pronetSizes.put(folders[k], ""+size);
										break;
									case 2:
										UpdateManager.twV9Sizes.put(folders[k], ""+size);
										break;
								}
							}
							stream.close();
							stream=null;
							stream=new FileInputStream("./productupdates/"+products[i]+"/"+folders[k]+"/hash.dll");
							reader=new DataInputStream(stream);
							hash=reader.readLine();
							if(hash!=null){
								switch(i){
									case 0://TW product type
										UpdateManager.twHashes.put(folders[k], hash);
										break;
									case 1://ProNet Product type
										UpdateManager.pronetHashes.put(folders[k], hash);
										break;
									case 2:
										UpdateManager.twV9Hashes.put(folders[k], hash);
										break;
								}
							}
						}catch(Exception e){
						}finally{
							try{
								if(stream!=null) stream.close();
							}catch(Exception e){}
						}
					}
				}catch(Exception e){
				}
		}
	}
	private final void checkProductUpdates(){
		DbConnector dbConnector=AppConfig.getInstance().getListener().getPriceDb();
		Connection connection=null;
		Statement statement=null;
		ResultSet result=null;
		String version=null;
		String size=null;
		String localSize=null;
		int appID=0;
		int desMode=0;
		try{
			connection=dbConnector.getConnection();
			statement=connection.createStatement();
			result=statement.executeQuery("select VERSION, FILE_SIZE, APP_ID, DISSEMINATION_MODE from ESP_APP_FILES F,ESP_APP_MASTER M where M.ID = F.APP_ID and (M.DISSEMINATION_MODE = 1 or M.DISSEMINATION_MODE = 24 or M.DISSEMINATION_MODE = 18 or M.DISSEMINATION_MODE = 25)");
			while(result.next()){
				try{
					version=result.getString("VERSION");
					size=result.getString("FILE_SIZE");
					appID=result.getInt("APP_ID");
					desMode=result.getInt("DISSEMINATION_MODE");
					switch(desMode){
						case 1://TW
							localSize=UpdateManager.twSizes.get(version);
							break;
						case 18://PRONET
							localSize=UpdateManager.pronetSizes.get(version);
							break;
						case 24:
							localSize=UpdateManager.twV9Sizes.get(version);
							break;
					}
					if(localSize==null || !size.equalsIgnoreCase(localSize)){
						if(desMode>0){
							downloadProductUpdate(version, size, appID, desMode);
						}
					}
					version=null;
					size=null;
					appID=0;
					desMode=0;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
		}finally{
			try{
				result.close();
				statement.close();
				connection=null;
			}catch(Exception e){}
		}
		connection=null;
		statement=null;
		result=null;
		version=null;
		size=null;
		localSize=null;
		appID=0;
		desMode=0;
	}
	private final void downloadProductUpdate(String version, String size,int appID, int desMode){
		DbConnector dbConnector=AppConfig.getInstance().getListener().getPriceDb();
		Connection connection=null;
		PreparedStatement statement=null;
		ResultSet result=null;
		InputStream stream=null;
		FileOutputStream fout=null;
		int dataRead=0;
		String hash=null;
		String directory=null;
		switch(desMode){
			case 1://TW
				directory=UpdateManager.twProduct;
				break;
			case 18:
				directory=UpdateManager.pronetProduct;
				break;
			case 24:
				directory=UpdateManager.twV9Product;
				break;
			default:
				LogManager.logServer("<DEBUG> Fail to load update file for version = "+version+",size="+size+",appID="+appID+",desMode="+desMode);
				return;
		}
		try{
			connection=dbConnector.getConnection();
			statement=connection.prepareStatement("Select APPFILE from ESP_APP_FILES WHERE APP_ID = "+appID+" AND VERSION = ?");
			statement.setString(1, version);
			result=statement.executeQuery();
			if(result.next()){
				stream=result.getBinaryStream(1);
				try{
					fout=new FileOutputStream("./productupdates/"+directory+"/"+version+"/updates.dat",false);
				}catch(Exception e){
					new File("./productupdates/"+directory+"/"+version).mkdirs();
					fout=new FileOutputStream("./productupdates/"+directory+"/"+version+"/updates.dat",false);
				}
				if(stream!=null){
					byte[] data=new byte[1024];
					while((dataRead=stream.read(data))!=-1){
						fout.write(data,0,dataRead);
						data=null;
						data=new byte[1024];
					}
					stream.close();
					stream=null;
				}
				fout.close();
				fout=null;
				hash=computeFileHash("./productupdates/"+directory+"/"+version+"/updates.dat");
				if(hash!=null){
					fout=new FileOutputStream("./productupdates/"+directory+"/"+version+"/hash.dll",false);
					fout.write((hash.toUpperCase()+"\n").getBytes());
					fout.close();
					switch(desMode){
						case 1://TW
							UpdateManager.twHashes.put(version, hash.toUpperCase());
							UpdateManager.twSizes.put(version, size);
							break;
						case 18:
							UpdateManager.pronetHashes.put(version, hash.toUpperCase());
							UpdateManager.pronetSizes.put(version, size);
							break;
						case 24:
							UpdateManager.twV9Hashes.put(version, hash.toUpperCase());
							UpdateManager.twV9Sizes.put(version, size);
							break;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(fout!=null) fout.close();
			}catch(Exception e){}
			try{
				if(stream!=null) stream.close();
			}catch(Exception e){}
			try{
				result.close();
				statement.close();
				connection=null;
			}catch(Exception e){}
		}
		connection=null;
		statement=null;
		result=null;
		stream=null;
		fout=null;
		dataRead=0;
		hash=null;
		directory=null;
	}
	private final void checkScmUpdates(){
		DbConnector dbConnector=AppConfig.getInstance().getListener().getPriceDb();
		Connection connection=null;
		Statement statement=null;
		ResultSet result=null;
		String version=null;
		String size=null;
		String localSize=null;
		try{
			connection=dbConnector.getConnection();
			statement=connection.createStatement();
			result=statement.executeQuery("Select Version, File_Size from ESP_APP_FILES WHERE APP_ID = 4");
			while(result.next()){
				try{
					version=result.getString("VERSION");
					size=result.getString("File_Size");
					localSize=UpdateManager.scmSizes.get(version);
					if(localSize==null || !size.equalsIgnoreCase(localSize)){
						downloadScmUpdate(version, size);
					}
					version=null;
					size=null;
					localSize=null;
				}catch(Exception e){
				}
			}
		}catch(Exception e){
		}finally{
			try{
				result.close();
			}catch(Exception e){}
			try{
				statement.close();
			}catch(Exception e){}
		}
		connection=null;
		statement=null;
		result=null;
		version=null;
		size=null;
		localSize=null;
	}
	private final void scanScmUpdates(){
		try{
			FileInputStream stream=null;
			DataInputStream reader=null;
			int size=0;
			String[] files=new File("./productupdates/scm").list();
			for(int i=0;i<files.length;i++){
				try{
					stream=new FileInputStream("./productupdates/scm/"+files[i]+"/updates.dat");
					size=stream.available();
					if(size>0){
						UpdateManager.scmSizes.put(files[i], ""+size);
					}
					stream.close();
					stream=new FileInputStream("./productupdates/scm/"+files[i]+"/hash.dll");
					reader=new DataInputStream(stream);
					String hash=reader.readLine();
					if(hash!=null) {
						UpdateManager.scmHashes.put(files[i], hash);
					}
					reader.close();
				}catch(Exception e){
				}finally{
					try{
						if(stream!=null) stream.close();
					}catch(Exception e){}
				}
			}
		}catch(Exception e){}
	}
	private final void downloadScmUpdate(String version, String size){
		DbConnector dbConnector=AppConfig.getInstance().getListener().getPriceDb();
		Connection connection=null;
		PreparedStatement statement=null;
		ResultSet result=null;
		InputStream stream=null;
		FileOutputStream fout=null;
		int dataRead=0;
		String hash=null;
		try{
			connection=dbConnector.getConnection();
			statement=connection.prepareStatement("Select APPFILE from ESP_APP_FILES WHERE APP_ID = 4 AND VERSION = ?");
			statement.setString(1, version);
			result=statement.executeQuery();
			if(result.next()){
				stream=result.getBinaryStream(1);
				try{
					fout=new FileOutputStream("./productupdates/scm/"+version+"/updates.dat",false);
				}catch(Exception e){
					new File("./productupdates/scm/"+version).mkdirs();
					fout=new FileOutputStream("./productupdates/scm/"+version+"/updates.dat",false);
				}
				if(stream!=null){
					byte[] data=new byte[1024];
					while((dataRead=stream.read(data))!=-1){
						fout.write(data,0,dataRead);
						data=null;
						data=new byte[1024];
					}
					stream.close();
					stream=null;
				}
				fout.close();
				fout=null;
				hash=computeFileHash("./productupdates/scm/"+version+"/updates.dat");
				if(hash!=null){
					fout=new FileOutputStream("./productupdates/scm/"+version+"/hash.dll",false);
					fout.write((hash.toUpperCase()+"\n").getBytes());
					fout.close();
					UpdateManager.scmHashes.put(version, hash.toUpperCase());
					UpdateManager.scmSizes.put(version, size);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(fout!=null) fout.close();
			}catch(Exception e){}
			try{
				if(stream!=null) stream.close();
			}catch(Exception e){}
			try{
				result.close();
				statement.close();
				connection=null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		connection=null;
		statement=null;
		result=null;
		stream=null;
		fout=null;
		dataRead=0;
		hash=null;
	}
	public static void applyScmUpdate(byte[] scmData){
		FileOutputStream fout=null;
		String hash=null;
		System.out.println("scm versions = "+scmVersions.size()+", scmHashes = "+scmHashList.size()+",pos = "+scmPos+","+ServerConfig.pendingUpdateVersion);
		String scmVersion=scmPos<scmVersions.size()?scmVersions.get(scmPos):null;
		String scmHash=scmPos<scmHashList.size()?scmHashList.get(scmPos):null;
		int index=-1;
		if((index=scmVersions.indexOf(ServerConfig.pendingUpdateVersion))!=-1){
			scmVersion=ServerConfig.pendingUpdateVersion;
			scmHash=scmHashList.get(index);
		}
		try{
			try{
				fout=new FileOutputStream("./productupdates/scm/"+scmVersion+"/updates.dat",false);
			}catch(Exception e){
				new File("./productupdates/scm/"+scmVersion).mkdirs();
				fout=new FileOutputStream("./productupdates/scm/"+scmVersion+"/updates.dat",false);
			}
			fout.write(scmData);
			fout.close();
			fout=null;
			hash=computeFileHash("./productupdates/scm/"+scmVersion+"/updates.dat");
			if(hash!=null && hash.equalsIgnoreCase(scmHash)){
				fout=new FileOutputStream("./productupdates/scm/"+scmVersion+"/hash.dll",false);
				fout.write((hash.toUpperCase()+"\n").getBytes());
				fout.close();
				fout=null;
				fout=new FileOutputStream("./autoupdate/scmupdates.dat");
				fout.write(scmData);
				fout.close();
				fout=null;
				if(ServerConfig.consoleOutputEnabled){
					System.out.println("Exiting from application to apply update..");
				}
				ServerConfig.updateOnExit=true;
				LogManager.logServer("SERVER EXIT TO AUTOUPDATE");
				LogManager.closeServerLog();
				LogManager.closeClientLog();
				System.exit(0);
			}else{
				try{
					new File("./productupdates/scm/"+scmVersion+"/updates.dat").delete();
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					new File("./productupdates/scm/"+scmVersion+"/hash.dll").delete();
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					new File("./productupdates/scm/"+scmVersion).delete();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		scmPos++;
		fout=null;
		hash=null;
		scmVersion=null;
		scmHash=null;
	}
	public static void storeProductUpdate(byte[] data,int productType){
		FileOutputStream fout=null;
		String hash=null;
		String version=null;
		String productHash=null;
		String directory=null;
		int index=-1;
		switch(productType){
			case 72:
				directory=UpdateManager.twProduct;
				System.out.println("tw versions = "+twVersions.size()+", tw Hashes = "+twHashList.size()+",pos = "+twPos+","+ServerConfig.pendingUpdateVersion);
				version=twPos<twVersions.size()?twVersions.get(twPos):null;
				productHash=twPos<twHashList.size()?twHashList.get(twPos):null;
				if((index=twVersions.indexOf(ServerConfig.pendingUpdateVersion))!=-1){
					version=ServerConfig.pendingUpdateVersion;
					productHash=twHashList.get(index);
				}
				break;
			case 212:
				directory=UpdateManager.pronetProduct;
				System.out.println("pronet versions = "+pronetVersions.size()+", pronet Hashes = "+pronetHashList.size()+",pos = "+pronetPos+","+ServerConfig.pendingUpdateVersion);
				version=pronetPos<pronetVersions.size()?pronetVersions.get(pronetPos):null;
				productHash=pronetPos<pronetHashList.size()?pronetHashList.get(pronetPos):null;
				if((index=pronetVersions.indexOf(ServerConfig.pendingUpdateVersion))!=-1){
					version=ServerConfig.pendingUpdateVersion;
					productHash=pronetHashList.get(index);
				}
				break;
			case 513:
				directory=UpdateManager.twV9Product;
				System.out.println("tw V9 versions = "+twV9Versions.size()+", tw V9 Hashes = "+twV9HashList.size()+",pos = "+twV9Pos+","+ServerConfig.pendingUpdateVersion);
				version=twV9Pos<twV9Versions.size()?twV9Versions.get(twV9Pos):null;
				productHash=twV9Pos<twV9HashList.size()?twV9HashList.get(twV9Pos):null;
				if((index=twV9Versions.indexOf(ServerConfig.pendingUpdateVersion))!=-1){
					version=ServerConfig.pendingUpdateVersion;
					productHash=twV9HashList.get(index);
				}
				break;
			default:
				LogManager.logServer("<SEVERE> 2 Product type not supportted = "+data);
				return;
		}
		try{
			try{
				fout=new FileOutputStream("./productupdates/"+directory+"/"+version+"/updates.dat",false);
			}catch(Exception e){
				new File("./productupdates/"+directory+"/"+version).mkdirs();
				fout=new FileOutputStream("./productupdates/"+directory+"/"+version+"/updates.dat",false);
			}
			fout.write(data);
			fout.close();
			fout=null;
			hash=computeFileHash("./productupdates/"+directory+"/"+version+"/updates.dat");
			if(hash!=null && hash.equalsIgnoreCase(productHash)){
				fout=new FileOutputStream("./productupdates/"+directory+"/"+version+"/hash.dll",false);
				fout.write((hash.toUpperCase()+"\n").getBytes());
				fout.close();
			}else{
				try{
					new File("./productupdates/"+directory+"/"+version+"/updates.dat").delete();
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					new File("./productupdates/"+directory+"/"+version+"/hash.dll").delete();
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					new File("./productupdates/"+directory+"/"+version).delete();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		fout=null;
		hash=null;
		version=null;
		productHash=null;
	}
	public static void sendProductUpdate(ClientConnection client,String[] data, int productType){
		String version=data[0];
		int offset=Integer.parseInt(data[1]);
		String responsePrefix=null;
		String directory=null;
		switch(productType){
			case 72:
				directory=UpdateManager.twProduct;
				responsePrefix="sendTWAutoUpdate";
				break;
			case 212:
				directory=UpdateManager.pronetProduct;
				responsePrefix="sendPPAutoUpdate";
				break;
			case 513:
				directory=UpdateManager.twV9Product;
				responsePrefix="sendTWV9AutoUpdate";
				break;
			default:
				LogManager.logServer("<SEVERE> 3 Product type not supportted = "+data+","+productType);
				return;
		}
		byte[] finalData=null;
		byte[] data2=null;
		FileInputStream stream=null;
		String header=null;
		try{
			stream=new FileInputStream(resolveUpdateFile("./productupdates/"+directory, version));
			int size=stream.available();
			data2=new byte[size ];
			finalData=new byte[size-offset];
			stream.read(data2);
			stream.close();
			for(int i=0;i<finalData.length;i++){
				finalData[i]=data2[i+offset];
			}
			header="z"+productType+'\u0002'+finalData.length+'\u0019'+version;
			client.sendZip(finalData.length, finalData, responsePrefix+version, productType, null,client.getClientType()==8,header);
			client.sendZipRaw(0, null, responsePrefix, productType, null);
		}catch(Exception e)
		{
			client.sendZipRaw(0, null, responsePrefix, productType, null);
		}finally{
			try{
				if(stream!=null) stream.close();
			}catch(Exception e){}
		}
		header=null;
		data2=null;
		finalData=null;
		stream=null;
	}
	@Deprecated
	public static void sendTwUpdate(ClientConnection client,String[] data){
		String version=data[0];
		int offset=Integer.parseInt(data[1]);
		byte[] finalData=null;
		byte[] data2=null;
		FileInputStream stream=null;
		String header=null;
		try{
			stream=new FileInputStream(resolveUpdateFile("./productupdates/tw", version));
			int size=stream.available();
			data2=new byte[size ];
			finalData=new byte[size-offset];
			stream.read(data2);
			stream.close();
			for(int i=0;i<finalData.length;i++){
				finalData[i]=data2[i+offset];
			}
			header="z72"+'\u0002'+finalData.length;
			client.sendZip(finalData.length, finalData, "sendTWAutoUpdate "+version, 72, null,client.getClientType()==8,header);
			client.sendZipRaw(0, null, "sendTWAutoUpdate", 72, null);
		}catch(Exception e)
		{
			client.sendZipRaw(0, null, "sendTWAutoUpdate", 72, null);
		}finally{
			try{
				if(stream!=null) stream.close();
			}catch(Exception e){}
		}
		header=null;
		data2=null;
		finalData=null;
		stream=null;
	}
	public static void sendScmUpdate(ClientConnection client,String[] data){
		String version=data[0];
		int offset=Integer.parseInt(data[1]);
		byte[] finalData=null;
		byte[] data2=null;
		FileInputStream stream=null;
		String header=null;
		try{
			stream=new FileInputStream(resolveUpdateFile("./productupdates/scm", version));
			int size=stream.available();
			data2=new byte[size ];
			finalData=new byte[size-offset];
			stream.read(data2);
			stream.close();
			for(int i=0;i<finalData.length;i++){
				finalData[i]=data2[i+offset];
			}
			header="z75"+'\u0002'+finalData.length+'\u0019'+version;
			client.sendZip(finalData.length, finalData, "sendSCMAutoUpdate "+version, 75, null,client.getClientType()==8,header);
			client.sendZipRaw(0, null, "sendSCMAutoUpdate", 75, null);
		}catch(Exception e)
		{
			client.sendZipRaw(0, null, "sendSCMAutoUpdate", 75, null);
		}finally{
			try{
				if(stream!=null) stream.close();
			}catch(Exception e){}
		}
		header=null;
		data2=null;
		finalData=null;
		stream=null;
	}
	
	private static File resolveUpdateFile(String baseFolder, String version) throws IOException{
		File base=new File(baseFolder);
		File file=new File(base, version+"/updates.dat");
		if(!file.getCanonicalPath().startsWith(base.getCanonicalPath()+File.separator)){
			throw new FileNotFoundException(file.getPath());
		}
		return file;
	}
	
	private static String computeFileHash(String fileName){
		FileInputStream fstream=null;
		DecodingInputStream dstream=null;
		try{
			fstream=new FileInputStream(fileName);
			dstream=new DecodingInputStream(fstream);
			while(dstream.read()!=-1){}
			String text=dstream.getText();
			dstream.close();
			dstream=null;
			return text;
		}catch(Exception e){}
		dstream=null;
		fstream=null;
		return null;
	}
}
