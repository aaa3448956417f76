package unnamed;

import java.util.Hashtable;

public class StatusRegistry{

	public static StatusRegistry instance=null;

	private Hashtable<String,Integer>						refCounts=null;

	public static synchronized StatusRegistry getInstance(){

		if(instance==null){

			instance=new StatusRegistry();
		}
		return(instance);
	}

	private StatusRegistry(){

		refCounts = new Hashtable<String, Integer>();
	}

	public synchronized void subscribe(String compoundRequest){

		TextBuffer					response=new TextBuffer();
		int								statusFlag=1;
		String[]                        record=compoundRequest.split(ProtocolConstants.FIELD_DELIMITER);			
		String							symbol=record[1].trim();
		
		if(record.length>3){

			response.append("|");
			response.append(SymbolCodes.parseCode(record[3]));
		}
		else{

			response.append("|");
			response.append((byte)0);
		}

		statusFlag=getSymbolLevel(symbol);

		if(ServerConfig.analyzerLocal&&ServerConfig.analyzerSymbols.contains(symbol)){

			symbol=null;
			response=null;         
			return;
		}

		if(refCounts.containsKey(compoundRequest)){

			int references=refCounts.get(compoundRequest);
			references++;

			refCounts.put(compoundRequest,references);
		}
		else{

			if(statusFlag!=1){

				if(ServerConfig.serverType==5){

					QueueRegistry.getNamedQueue(symbol+response).add(""+compoundRequest);
					QueueRegistry.getTable(symbol+response).put(""+compoundRequest,(short)80);
				}

				else if(ServerConfig.serverType==3){

					QueueRegistry.getQueue(symbol+response).add(""+compoundRequest);
				}

				else if(ServerConfig.serverType==8){

					if(ServerConfig.connectedToSecondaryScm){

						QueueRegistry.getDataQueue().add(""+compoundRequest);
						QueueRegistry.getTable("SEC_REALTIME").put(""+compoundRequest,(short)80);
					}
					else{

						QueueRegistry.getSessionQueue().add(""+compoundRequest);
						QueueRegistry.getTable("REALTIME").put(""+compoundRequest,(short)80);
					}
				}

				else{

					QueueRegistry.getSessionQueue().add(""+compoundRequest);
					QueueRegistry.getTable("REALTIME").put(""+compoundRequest,(short)80);
				}

				refCounts.put(compoundRequest,1);
			}
			else{

				QueueRegistry.getSessionQueue().add(""+compoundRequest);
				refCounts.put(compoundRequest,1);
			}
		}

		symbol=null;       
		response=null;
	}

	public synchronized void subscribeWithPrefix(String compoundRequest){

		TextBuffer					response=new TextBuffer();
		int								statusFlag=1;
		String[]                        record=compoundRequest.split(ProtocolConstants.FIELD_DELIMITER);
		String							symbol=record[0].trim();
		
		if(record.length>2){

			response.append("|");
			response.append(SymbolCodes.parseCode(record[2]));
		}
		else{

			response.append("|");
			response.append((byte)0);
		}

		statusFlag=getSymbolLevel(symbol);

		int length=SymbolCodes.parseLength(record.length>2?record[2]:null);
		String  updateRequest=length+""+compoundRequest;        

		if(ServerConfig.analyzerLocal&&ServerConfig.analyzerSymbols.contains(symbol)){

			symbol=null;
			response=null;     
			return;
		}

		if(refCounts.containsKey(updateRequest)){

			int references=refCounts.get(updateRequest);
			references++;

			refCounts.put(updateRequest,references);
		}
		else{

			if(statusFlag!=1){

				if(ServerConfig.serverType==5){

					QueueRegistry.getNamedQueue(symbol+response).add(""+updateRequest);
					QueueRegistry.getTable(symbol+response).put(""+updateRequest,(short)80);
				}
				else if(ServerConfig.serverType==3){

					QueueRegistry.getQueue(symbol+response).add(""+updateRequest);
				}

				else if(ServerConfig.serverType==8){

					if(ServerConfig.connectedToSecondaryScm){

						QueueRegistry.getDataQueue().add(""+updateRequest);
						QueueRegistry.getTable("SEC_REALTIME").put(""+updateRequest,(short)80);
					}
					else{

						QueueRegistry.getSessionQueue().add(""+updateRequest);
						QueueRegistry.getTable("REALTIME").put(""+updateRequest,(short)80);
					}
				}

				else{

					QueueRegistry.getSessionQueue().add(""+updateRequest);
				}

				refCounts.put(updateRequest,1);
			}
			else{

				QueueRegistry.getSessionQueue().add(""+updateRequest);

				refCounts.put(updateRequest,1);
			}
		}

		symbol=null;     
		response=null;
	}


	public synchronized void unsubscribeWithPrefix(String compoundRequest){

		TextBuffer					response=new TextBuffer();
        int								statusFlag=1;
        String[]                        record=compoundRequest.split(ProtocolConstants.FIELD_DELIMITER);
		String							symbol=record[0].trim();
		if(record.length>2){

			response.append("|");
			response.append(SymbolCodes.parseCode(record[2]));
		}
		else{

			response.append("|");
			response.append((byte)0);
		}
        
        statusFlag=getSymbolLevel(symbol);
        int length=SymbolCodes.parseLength(record.length>2?record[2]:null);
		String updateRequest=length+""+compoundRequest;       

		if(ServerConfig.analyzerLocal&&ServerConfig.analyzerSymbols.contains(symbol)){

			symbol=null;
			response=null;     
			return;
		}

                
		if(refCounts.containsKey(updateRequest)){

			int references=refCounts.get(updateRequest);

			references--;
			if(references<=0){
                            
				    if(statusFlag!=1){

					if(ServerConfig.serverType==5){

						QueueRegistry.getNamedQueue(symbol+response).add(""+updateRequest);
						QueueRegistry.getTable(symbol+response).remove(""+updateRequest);
					}
					else if(ServerConfig.serverType==3){
                                                
						QueueRegistry.getQueue(symbol+response).add(""+updateRequest);
					}

					else if(ServerConfig.serverType==8){

						if(ServerConfig.connectedToSecondaryScm){

							QueueRegistry.getDataQueue().add(""+updateRequest);
							QueueRegistry.getTable("SEC_REALTIME").remove(""+updateRequest);
						}
						else{

							QueueRegistry.getSessionQueue().add(""+updateRequest);
							QueueRegistry.getTable("REALTIME").remove(""+updateRequest);
						}
					}

					else{

						QueueRegistry.getSessionQueue().add(""+updateRequest);
					}
					refCounts.remove(updateRequest);
				}
				else{

					QueueRegistry.getSessionQueue().add(""+updateRequest);
					refCounts.remove(updateRequest);
				}
			}
			else{

				refCounts.put(updateRequest,references);
			}
		}
                symbol=null;
                response=null;
	}

	public synchronized void unsubscribe(String compoundRequest){

		TextBuffer					response=new TextBuffer();
        int								statusFlag=1;
        String[]                        record=compoundRequest.split(ProtocolConstants.FIELD_DELIMITER);
        String							symbol=record[1].trim();

        statusFlag=getSymbolLevel(symbol);
		
		if(record.length>3){

			response.append("|");
			response.append(SymbolCodes.parseCode(record[3]));
		}
		else{

			response.append("|");
			response.append((byte)0);
		}

		if(ServerConfig.analyzerLocal&&ServerConfig.analyzerSymbols.contains(symbol)){

			symbol=null;
			response=null;         
			return;
		}

		if(refCounts.containsKey(compoundRequest)){

			int references=refCounts.get(compoundRequest);

			references--;
			if(references<=0){
                            
				if(statusFlag!=1){

					if(ServerConfig.serverType==5){

						QueueRegistry.getNamedQueue(symbol+response).add(""+compoundRequest);
						QueueRegistry.getTable(symbol+response).remove(""+compoundRequest);
					}
					else if(ServerConfig.serverType==3){
                                                
						QueueRegistry.getQueue(symbol+response).add(""+compoundRequest);
					}

					else if(ServerConfig.serverType==8){

						if(ServerConfig.connectedToSecondaryScm){

							QueueRegistry.getDataQueue().add(""+compoundRequest);
							QueueRegistry.getTable("SEC_REALTIME").remove(""+compoundRequest);
						}
						else{

							QueueRegistry.getSessionQueue().add(""+compoundRequest);
							QueueRegistry.getTable("REALTIME").remove(""+compoundRequest);
						}
					}

					else{

						QueueRegistry.getSessionQueue().add(""+compoundRequest);
						QueueRegistry.getTable("REALTIME").remove(""+compoundRequest);
					}
					refCounts.remove(compoundRequest);
				}
				else{

					QueueRegistry.getSessionQueue().add(""+compoundRequest);
					refCounts.remove(compoundRequest);
				}
			}
			else{

				refCounts.put(compoundRequest,references);
			}
		}

		symbol=null;   
		response=null;
	}

	public synchronized void subscribeDirect(String compoundRequest){

		String[]                        record=compoundRequest.split(ProtocolConstants.FIELD_DELIMITER);
		int								flag = Integer.parseInt(record[0]);
		String							symbol=record[1].trim();

		if(flag!=1){
			symbol=null;
			return;
		}
		if(ServerConfig.analyzerLocal&&ServerConfig.analyzerSymbols.contains(symbol)){

			symbol=null;
			return;
		}

		if(refCounts.containsKey(compoundRequest)){

			int references=refCounts.get(compoundRequest);
			references++;

			refCounts.put(compoundRequest,references);
		}
		else{
			QueueRegistry.getSessionQueue().add(""+compoundRequest);
			System.out.println(""+compoundRequest);
			refCounts.put(compoundRequest,1);

		}

		symbol=null;       
	}

	public synchronized void unsubscribeDirect(String compoundRequest){

		String[]                        record=compoundRequest.split(ProtocolConstants.FIELD_DELIMITER);
		int	flag = Integer.parseInt(record[0]);
		String							symbol=record[1].trim();
		if(flag!=1){
			symbol=null;
			return;
		}


		if(ServerConfig.analyzerLocal&&ServerConfig.analyzerSymbols.contains(symbol)){

			symbol=null;
			return;
		}

		if(refCounts.containsKey(compoundRequest)){

			int references=refCounts.get(compoundRequest);

			references--;
			if(references<=0){
				QueueRegistry.getSessionQueue().add(""+compoundRequest);
				System.out.println(""+compoundRequest);
				refCounts.remove(compoundRequest);

			}
			else{

				refCounts.put(compoundRequest,references);
			}
		}
	}

	public synchronized void subscribeWithSource(String compoundRequest,String source){

		TextBuffer					response=new TextBuffer();
		int								statusFlag=1;

		response.append("|");
		response.append((byte)3);

		String symbol=NewsStore.getInstance().findSymbolFor(source);

		statusFlag=getSymbolFlag(symbol);

		if(refCounts.containsKey(compoundRequest)){

			int references=refCounts.get(compoundRequest);
			references++;

			refCounts.put(compoundRequest,references);
		}
		else{

			if(statusFlag!=1){
				if(ServerConfig.serverType==5){

					QueueRegistry.getNamedQueue(symbol+response).add(""+compoundRequest+""+0x01);
					QueueRegistry.getTable(symbol+response).put(""+compoundRequest+""+0x01,(short)77);
				}
				else if(ServerConfig.serverType==8){
					if(ServerConfig.connectedToSecondaryScm){
						QueueRegistry.getDataQueue().add(""+compoundRequest+""+0x01);
						QueueRegistry.getTable("SEC_REALTIME").put(""+compoundRequest+""+0x01,(short)77);
					}
					else{
						QueueRegistry.getSessionQueue().add(""+compoundRequest+""+0x01);
						QueueRegistry.getTable("REALTIME").put(""+compoundRequest+""+0x01,(short)77);
					}
				}
				refCounts.put(compoundRequest,1);
			}
		}
		symbol=null;
		response=null;

	}

	public synchronized void unsubscribeWithSource(String compoundRequest,String source){

		TextBuffer					response=new TextBuffer();
		int								statusFlag=1;

		response.append("|");
		response.append((byte)3);

		String symbol=NewsStore.getInstance().findSymbolFor(source);

		statusFlag=getSymbolFlag(symbol);

		if(refCounts.containsKey(compoundRequest)){

			int references=refCounts.get(compoundRequest);

			references--;
			if(references<=0){

				if(statusFlag!=1){
					if(ServerConfig.serverType==5){
						QueueRegistry.getNamedQueue(symbol+response).add(""+compoundRequest+""+0x02);
						QueueRegistry.getTable(symbol+response).remove(""+compoundRequest+""+0x01);
					}
					else if(ServerConfig.serverType==8){
						if(ServerConfig.connectedToSecondaryScm){
							QueueRegistry.getDataQueue().add(""+compoundRequest+""+0x02);
							QueueRegistry.getTable("SEC_REALTIME").remove(""+compoundRequest+""+0x01);
						}
						else{
							QueueRegistry.getSessionQueue().add(""+compoundRequest+""+0x02);
							QueueRegistry.getTable("REALTIME").remove(""+compoundRequest+""+0x01);
						}
					}
					refCounts.remove(compoundRequest);
				}
			}
			else{

				refCounts.put(compoundRequest,references);
			}
		}
		symbol=null;
		response=null;
	}

	private final int getSymbolLevel(String symbol){

		int statusFlag=-1;

		try{

			statusFlag=MarketDataCache.getInstance().getDefaultFlag(symbol);
		}
		catch(Exception e){

			statusFlag=0;
			MarketDataCache.getInstance().setDefaultFlag(symbol,statusFlag);
		}

		return(statusFlag);
	}

	private final int getSymbolFlag(String symbol){

		int statusFlag=-1;

		try{

			statusFlag=MarketDataCache.getInstance().getDefaultFlag(symbol);
		}
		catch(Exception e){

			statusFlag=1;
		}
		if(symbol.equalsIgnoreCase(""))
		   statusFlag=0;
		return(statusFlag);

	}

	public synchronized void subscribeFields(String compoundRequest){

		TextBuffer					response=new TextBuffer();
		TextBuffer					updateRequest=new TextBuffer();
		int								statusFlag=1;
		String[]                        record=compoundRequest.split(ProtocolConstants.FIELD_DELIMITER);
		String							symbol=record[1].trim();
		String key=NewsStore.getInstance().getAttribute(symbol);
                if(key==null)
                    return;
		statusFlag=getSymbolFlag(key);

		response.append("|");
		response.append((byte)3);
		updateRequest.append((short)0xd6);
		updateRequest.append("");
		updateRequest.append(record[1]);
		updateRequest.append("");
		updateRequest.append(record[2]);
		updateRequest.append("");
		updateRequest.append(record[3]);
		updateRequest.append("");
		updateRequest.append((byte)1);

		if(refCounts.containsKey(updateRequest.toString())){

			int references=refCounts.get(updateRequest.toString());
			references++;

			refCounts.put(updateRequest.toString(),references);
		}
		else{

			if(statusFlag!=1){
				if(ServerConfig.serverType==5){
					QueueRegistry.getNamedQueue(key+response).add(updateRequest.toString());
					QueueRegistry.getTable(key+response).put(updateRequest.toString(),(short)0xd6);
				}
				refCounts.put(updateRequest.toString(),1);
			}
		}

		symbol=null;   
		response=null;
		updateRequest=null;

	}

	public synchronized void unsubscribeFields(String compoundRequest){

		TextBuffer					response=new TextBuffer();
		TextBuffer					updateRequest=new TextBuffer();
		int								statusFlag=1;
		String[]                        record=compoundRequest.split(ProtocolConstants.FIELD_DELIMITER);
		String							symbol=record[1].trim();
		String key=NewsStore.getInstance().getAttribute(symbol);
                if(key==null)
                    return;
		statusFlag=getSymbolFlag(key);

		response.append("|");
		response.append((byte)3);
		updateRequest.append((short)0xd6);
		updateRequest.append("");
		updateRequest.append(record[1]);
		updateRequest.append("");
		updateRequest.append(record[2]);
		updateRequest.append("");
		updateRequest.append(record[3]);
		updateRequest.append("");
		// the subscribe registered the request ending with 1; upstream is sent the one ending with 2
		String subscribed=updateRequest.toString()+1;
		updateRequest.append((byte)2);

		if(refCounts.containsKey(subscribed)){

			int references=refCounts.get(subscribed);

			references--;
			if(references<=0){
				if(statusFlag!=1){
					if(ServerConfig.serverType==5){
						QueueRegistry.getNamedQueue(key+response).add(updateRequest.toString());
						QueueRegistry.getTable(key+response).remove(subscribed);
					}
					refCounts.remove(subscribed);
				}
			}
			else{
				refCounts.put(subscribed,references);
			}
		}

		symbol=null;   
		response=null;
		updateRequest=null;

	}
	public synchronized void subscribeBatch(String compoundRequest){

		String[]						batchRecord=compoundRequest.split(ProtocolConstants.FIELD_DELIMITER);
        String							symbol=null;
		String							prefix=batchRecord[0];
		symbol=batchRecord[1].trim();
		String[]						basicRecords=batchRecord[2].split(",");

		for(int z=0;z<basicRecords.length;z++){

			TextBuffer					record=new TextBuffer();
			TextBuffer					respner=new TextBuffer();
			String[]                        fieldRecord=basicRecords[z].split(":");

			String							fieldName=fieldRecord[0].trim();
			int								sequence=Integer.parseInt(fieldRecord[1]);
			record.append(prefix);
			record.append("");
			record.append(symbol);
			record.append("");
			record.append(fieldName);
			record.append("");
			record.append(sequence);
			respner.append("|");
			respner.append(SymbolCodes.parseCode(batchRecord.length>3?batchRecord[3]:null));
			String key=record.toString();
			int statusFlag=getSymbolLevel(symbol);
			if(ServerConfig.analyzerLocal&&ServerConfig.analyzerSymbols.contains(symbol)){

				System.out.println("<SCMPS> Analyzer localy connected for "+symbol+", not handling symbol request");
				symbol=null;
				respner=null;
				return;
			}


			if(refCounts.containsKey(key)){

				int references=refCounts.get(key);
				references++;

				refCounts.put(key,references);
			}
			else{

				if(statusFlag!=1){

					if(ServerConfig.serverType==5){

						QueueRegistry.getNamedQueue(symbol+respner).add(""+key);
						QueueRegistry.getTable(symbol+respner).put(""+key,(short)80);
					}

					else if(ServerConfig.serverType==3){

						QueueRegistry.getQueue(symbol+respner).add(""+key);
					}

					else if(ServerConfig.serverType==8){

						if(ServerConfig.connectedToSecondaryScm){

							QueueRegistry.getDataQueue().add(""+key);
							QueueRegistry.getTable("SEC_REALTIME").put(""+key,(short)80);
						}
						else{
							QueueRegistry.getSessionQueue().add(""+key);
							QueueRegistry.getTable("REALTIME").put(""+key,(short)80);
						}
					}

					else{
						QueueRegistry.getSessionQueue().add(""+key);
						QueueRegistry.getTable("REALTIME").put(""+key,(short)80);
					}

					refCounts.put(key,1);
				}       
				else{

					QueueRegistry.getSessionQueue().add(""+key);
					refCounts.put(key,1);
				}
			}      
			record=null;
			respner=null;
			key=null;
		}

		symbol=null;   
		batchRecord=null;
		basicRecords=null;
	}

	public synchronized void unsubscribeBatch(String compoundRequest){

		String[]						batchRecord=compoundRequest.split(ProtocolConstants.FIELD_DELIMITER);
        String							symbol=batchRecord[1].trim();
		String							prefix=batchRecord[0];

		String[]						basicRecords=batchRecord[2].split(",");

		for(int z=0;z<basicRecords.length;z++){

			TextBuffer					record=new TextBuffer();
			TextBuffer					respner=new TextBuffer();
			String[]                        fieldRecord=basicRecords[z].split(":");
			String							fieldName=fieldRecord[0].trim();
			int								sequence=Integer.parseInt(fieldRecord[1]);
			String							key=null;

			record.append(prefix);
			record.append("");
			record.append(symbol);
			record.append("");
			record.append(fieldName);
			record.append("");
			record.append(sequence);
			key=record.toString();
			respner.append("|");
			respner.append(SymbolCodes.parseCode(batchRecord.length>3?batchRecord[3]:null));
			int statusFlag=getSymbolLevel(symbol);

			if(ServerConfig.analyzerLocal&&ServerConfig.analyzerSymbols.contains(symbol)){

				System.out.println("<SCMPS> Analyzer localy connected for "+symbol+", not handling symbol request");
				symbol=null;
				respner=null;
				return;
			}

			if(refCounts.containsKey(key)){

				int references=refCounts.get(key);

				references--;
				if(references<=0){

					if(statusFlag!=1){

						if(ServerConfig.serverType==5){

							QueueRegistry.getNamedQueue(symbol+respner).add(""+key);
							QueueRegistry.getTable(symbol+respner).remove(""+key);
						}

						else if(ServerConfig.serverType==3){

							QueueRegistry.getQueue(symbol+respner).add(""+key);
						}

						else if(ServerConfig.serverType==8){

							if(ServerConfig.connectedToSecondaryScm){

								QueueRegistry.getDataQueue().add(""+key);
								QueueRegistry.getTable("SEC_REALTIME").remove(""+key);
							}
							else{
								QueueRegistry.getSessionQueue().add(""+key);
								QueueRegistry.getTable("REALTIME").remove(""+key);
							}
						}
						else{
							QueueRegistry.getSessionQueue().add(""+key);
							QueueRegistry.getTable("REALTIME").remove(""+key);
						}
						refCounts.remove(key);
					}  
					else{

						QueueRegistry.getSessionQueue().add(""+key);
						refCounts.remove(key);
					}
				}
				else{

					refCounts.put(key,references);
				}
			}
			record=null;
			respner=null;
			key=null;
		}
		symbol=null;   
		batchRecord=null;
		basicRecords=null;
	}
}
