package unnamed;

import java.io.Serializable;

public class ObjectDefinition
implements Serializable, Cloneable
{
	private static final long serialVersionUID=751362480006L;
	public String uid=null;
	public String title=null;
	public String altTitle=null;
	public int position=0;
	
	public float weight=0.0f;
	public String imageUrl=null;
	public String author=null;
	public String description=null;
	public float[] vertices=null;
	
	public String category=null;
	public float minValue=-1;
	
	public float offset=0.0f;
	
	public String label=null;
	public String tooltip=null;
	public float[] coordinates=null;
	public String[] tags=null;
	
	public float scale=0.0f;
	public float lowerBound=-1;
	public float upperBound=-1;
	public float targetValue=-1;
	public float maxValue=-1;
	
	public String colorHex=null;
	public String fontName=null;
	public String layout=null;
	public float xOffset=-1;
	public float yOffset=-1;
	
	public String soundFile=null;
	public String animationName=null;
	public float speed=-1;
	public String mode=null;
	public float startTime=-1;
	public float endTime=-1;
	
	public String shape=null;
	public float angle=-1;
	public String effectName=null;
	public String effectArgs=null;
	public float opacity=-1;
	
	public String prefab=null;
	public int priority=0;
	public String group=null;
	public float threshold=0.0f;
	public int cooldown=-1;
	
	public String icon=null;
	public String badge=null;
	public int columns=-1;
	public int rows=-1;
	public int depth=-1;
	public int fromIndex=-1;
	public int toIndex=-1;
	public float delay=-1;
	
	public String hint=null;
	public String caption=null;
	public int flags=-1;
	public float gainA=-1;
	public float gainB=-1;
	public float gainC=-1;
	public float minimum=-1;
	public float maximum=-1;
	
	public int version=1;
	
	public static final String separator="|";
	
	public static final char codeA='A';
	public static final char codeB='B';
	public static final char codeC='C';
	public static final char codeD='D';
	public static final char codeE='E';
	public static final char codeF='F';
	public static final char codeG='G';
	public static final char codeH='H';
	public static final char codeI='I';
	public static final char codeJ='J';
	public static final char codeK='K';
	public static final char codeL='L';
	public static final char codeM='M';
	public static final char codeN='N';
	public static final char codeO='O';
	public static final char codeP='P';
	public static final char codeQ='Q';
	public static final char codeR='R';
	public static final char codeS='S';
	public static final char codeT='T';
	public static final char codeU='U';
	public static final char codeV='V';
	public static final char codeW='W';
	public static final char codeX='X';
	public static final char codeY='Y';
	public static final char codeZ='Z';
	
	public static final char codeLowerA='a';
	public static final char codeLowerB='b';
	public static final char codeLowerC='c';
	public static final char codeLowerD='d';
	public static final char codeLowerE='e';
	public static final char codeLowerF='f';
	public static final char codeLowerG='g';
	public static final char codeLowerH='h';
	public static final char codeLowerI='i';
	public static final char codeLowerJ='j';
	public static final char codeLowerK='k';
	public static final char codeLowerL='l';
	public static final char codeLowerM='m';
	public static final char codeLowerN='n';
	public static final char codeLowerO='o';
	public static final char codeLowerP='p';
	public static final char codeLowerQ='q';
	public static final char codeLowerR='r';
	public static final char codeLowerS='s';
	public static final char codeLowerT='t';
	public static final char codeLowerU='u';
	public static final char codeLowerV='v';
	public static final char codeLowerW='w';
	public static final char codeLowerX='x';
	public static final char codeLowerY='y';
	public static final char codeLowerZ='z';
	
	public static final char digitZero='0';
	public static final char digitOne='1';
	
	
	public ObjectDefinition(String source,String target,String tag,int targetLength,int mode)
	{
		uid=tag;
		title=source;
		altTitle=target;
		version=targetLength;
		position=mode;
		vertices=new float[4];
		coordinates=new float[3];
		tags=new String[3];
	}
	
	public ObjectDefinition()
	{
		vertices=new float[4];
		coordinates=new float[3];
		tags=new String[3];
		uid=null;
		
		weight=0.0f;
		imageUrl=null;
		author=null;
		description=null;
		vertices[0]=-1;
		vertices[1]=-1;
		vertices[2]=-1;
		vertices[3]=-1;
		
		category=null;
		minValue=-1;
		
		offset=0.0f;
		
		label=null;
		tooltip=null;
		coordinates[0]=-1;
		coordinates[1]=-1;
		coordinates[2]=-1;
		tags[0]="";
		tags[1]="";
		tags[2]="";
		
		scale=0.0f;
		lowerBound=-1;
		upperBound=-1;
		targetValue=-1;
		maxValue=-1;
		
		colorHex=null;
		fontName=null;
		layout=null;
		xOffset=-1;
		yOffset=-1;
		
		soundFile=null;
		animationName=null;
		speed=-1;
		mode=null;
		startTime=-1;
		endTime=-1;
		
		shape=null;
		angle=-1;
		effectName=null;
		effectArgs=null;
		opacity=-1;
		
		prefab=null;
		priority=0;
		group=null;
		threshold=0.0f;
		cooldown=-1;
		
		icon=null;
		badge=null;
		columns=-1;
		rows=-1;
		depth=-1;
		fromIndex=-1;
		toIndex=-1;
		delay=-1;
		
		hint=null;
		caption=null;
		flags=-1;
		gainA=-1;
		gainB=-1;
		gainC=-1;
		minimum=-1;
		maximum=-1;
	}
	
	public void parseEntries(String[] targetVertices) throws Exception
	{
		if(targetVertices==null) return;
		for(int i=0;i<targetVertices.length;i++)
		{
			if(targetVertices[i]==null||targetVertices[i].length()<=1) continue;
			char opcode=targetVertices[i].charAt(0);
			switch(opcode)
			{
				case codeA:
				weight=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeB:
				imageUrl=targetVertices[i].substring(1);
				break;
				
				case codeC:
				author=targetVertices[i].substring(1);
				break;
				
				case codeD:
				description=targetVertices[i].substring(1);
				break;
				
				case codeE:
				String[] positionArray=targetVertices[i].substring(1).split("\\"+separator);
				for(int j=0;j<positionArray.length;j++)
				{
					if(!positionArray[j].equals("")) vertices[j]=Float.parseFloat(positionArray[j]);
				}
				positionArray=null;
				break;
				
				case codeF:
				category=targetVertices[i].substring(1);
				break;
				
				case codeG:
				minValue=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeH:
				offset=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeI:
				label=targetVertices[i].substring(1);
				break;
				
				case codeJ:
				tooltip=targetVertices[i].substring(1);
				break;
				
				case codeK:
				String[] coordinateArray=targetVertices[i].substring(1).split("\\"+separator);
				for(int j=0;j<coordinateArray.length;j++)
				{
					if(!coordinateArray[j].equals("")) coordinates[j]=Float.parseFloat(coordinateArray[j]);
				}
				coordinateArray=null;
				break;
				
				case codeL:
				String[] tagArray=targetVertices[i].substring(1).split("\\"+separator);
				for(int j=0;j<tagArray.length;j++)
				{
					if(!tagArray[j].equals("")) tags[j]=tagArray[j];
				}
				tagArray=null;
				break;
				
				case codeM:
				scale=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeN:
				lowerBound=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeO:
				upperBound=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeP:
				targetValue=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeQ:
				maxValue=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeR:
				colorHex=targetVertices[i].substring(1);
				break;
				
				case codeS:
				fontName=targetVertices[i].substring(1);
				break;
				
				case codeT:
				layout=targetVertices[i].substring(1);
				break;
				
				case codeU:
				xOffset=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeV:
				yOffset=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeW:
				soundFile=targetVertices[i].substring(1);
				break;
				
				case codeX:
				animationName=targetVertices[i].substring(1);
				break;
				
				case codeY:
				speed=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeZ:
				mode=targetVertices[i].substring(1);
				break;
				
				case codeLowerA:
				startTime=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeLowerB:
				endTime=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeLowerC:
				shape=targetVertices[i].substring(1);
				break;
				
				case codeLowerD:
				angle=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeLowerE:
				effectName=targetVertices[i].substring(1);
				break;
				
				case codeLowerF:
				effectArgs=targetVertices[i].substring(1);
				break;
				
				case codeLowerG:
				opacity=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeLowerH:
				prefab=targetVertices[i].substring(1);
				break;
				
				case codeLowerI:
				priority=(int)NumberCodec.parseLong(targetVertices[i].substring(1));
				break;
				
				case codeLowerJ:
				group=targetVertices[i].substring(1);
				break;
				
				case codeLowerK:
				threshold=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeLowerL:
				cooldown=(int)NumberCodec.parseLong(targetVertices[i].substring(1));
				break;
				
				case codeLowerM:
				icon=targetVertices[i].substring(1);
				break;
				
				case codeLowerN:
				badge=targetVertices[i].substring(1);
				break;
				
				case codeLowerO:
				columns=(int)NumberCodec.parseLong(targetVertices[i].substring(1));
				break;
				
				case codeLowerP:
				rows=(int)NumberCodec.parseLong(targetVertices[i].substring(1));
				break;
				
				case codeLowerQ:
				depth=(int)NumberCodec.parseLong(targetVertices[i].substring(1));
				break;
				
				case codeLowerR:
				fromIndex=(int)NumberCodec.parseLong(targetVertices[i].substring(1));
				break;
				
				case codeLowerS:
				toIndex=(int)NumberCodec.parseLong(targetVertices[i].substring(1));
				break;
				
				case codeLowerT:
				delay=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeLowerU:
				hint=targetVertices[i].substring(1);
				break;
				
				case codeLowerV:
				caption=targetVertices[i].substring(1);
				break;
				
				case codeLowerW:
				flags=(int)NumberCodec.parseLong(targetVertices[i].substring(1));
				break;
				
				case codeLowerX:
				gainA=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeLowerY:
				gainB=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case codeLowerZ:
				gainC=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case digitZero:
				minimum=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
				
				case digitOne:
				maximum=(float)NumberCodec.parseDouble(targetVertices[i].substring(1));
				break;
			}
		}
	}
	
	// Encodes the fields that differ from the given definition (or from defaults when null); returns null when nothing was written.
	public String encodeChanges(ObjectDefinition targetComponent)
	{
		String tag=null;
		boolean cloned=targetComponent==null;
		boolean tailored=false;
		StringBuilder stageBuffer=null;
		try
		{
			stageBuffer=new StringBuilder();
			stageBuffer.append(2);
			stageBuffer.append("\u0002");
			stageBuffer.append(110);
			stageBuffer.append("\u001c");
			if(cloned)
			{
				if(altTitle!=null)
				{
					stageBuffer.append(6);
					stageBuffer.append("\u0002");
					stageBuffer.append(altTitle);
					stageBuffer.append("\u001c");
				}
				stageBuffer.append(5);
				stageBuffer.append("\u0002");
				stageBuffer.append(title);
				stageBuffer.append("\u001c");
				stageBuffer.append(1);
				stageBuffer.append("\u0002");
				stageBuffer.append(uid);
				stageBuffer.append("\u001c");
			}else
			{
				if(altTitle!=null)
				{
					stageBuffer.append(6);
					stageBuffer.append("\u0002");
					stageBuffer.append(altTitle);
					stageBuffer.append("\u001c");
				}else
				{
					stageBuffer.append(5);
					stageBuffer.append("\u0002");
					stageBuffer.append(title);
					stageBuffer.append("\u001c");
				}
				stageBuffer.append(1);
				stageBuffer.append("\u0002");
				stageBuffer.append(uid);
				stageBuffer.append("\u001c");
			}
			if(version!=1)
			{
				stageBuffer.append(11);
				stageBuffer.append("\u0002");
				stageBuffer.append(version);
				stageBuffer.append("\u001c");
			}
			stageBuffer.append(10);
			stageBuffer.append("\u0002");
			stageBuffer.append(position);
			stageBuffer.append("\u001c");
			stageBuffer.append(3);
			stageBuffer.append("\u0002");
			if(targetComponent==null) targetComponent=new ObjectDefinition();
			if(weight!=targetComponent.weight)
			{
				tag=NumberCodec.format(weight);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeA);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(imageUrl!=null&&!imageUrl.equalsIgnoreCase(targetComponent.imageUrl))
			{
				tag=imageUrl;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeB);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(author!=null&&!author.equalsIgnoreCase(targetComponent.author))
			{
				tag=author;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeC);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(description!=null&&!description.equalsIgnoreCase(targetComponent.description))
			{
				tag=description;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeD);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(category!=null&&!category.equalsIgnoreCase(targetComponent.category))
			{
				tag=category;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeF);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(minValue!=targetComponent.minValue)
			{
				tag=NumberCodec.format(minValue);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeG);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(offset!=targetComponent.offset)
			{
				tag=NumberCodec.format(offset);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeH);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(label!=null&&!label.equalsIgnoreCase(targetComponent.label))
			{
				tag=label;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeI);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(tooltip!=null&&!tooltip.equalsIgnoreCase(targetComponent.tooltip))
			{
				tag=tooltip;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeJ);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(threshold!=targetComponent.threshold)
			{
				tag=NumberCodec.format(threshold);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerK);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(lowerBound!=targetComponent.lowerBound)
			{
				tag=NumberCodec.format(lowerBound);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeN);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(upperBound!=targetComponent.upperBound)
			{
				tag=NumberCodec.format(upperBound);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeO);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(targetValue!=targetComponent.targetValue)
			{
				tag=NumberCodec.format(targetValue);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeP);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(maxValue!=targetComponent.maxValue)
			{
				tag=NumberCodec.format(maxValue);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeQ);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(colorHex!=null&&!colorHex.equalsIgnoreCase(targetComponent.colorHex))
			{
				tag=colorHex;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeR);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(fontName!=null&&!fontName.equalsIgnoreCase(targetComponent.fontName))
			{
				tag=fontName;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeS);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(layout!=null&&!layout.equalsIgnoreCase(targetComponent.layout))
			{
				tag=layout;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeT);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(xOffset!=targetComponent.xOffset)
			{
				tag=NumberCodec.format(xOffset);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeU);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(yOffset!=targetComponent.yOffset)
			{
				tag=NumberCodec.format(yOffset);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeV);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(soundFile!=null&&!soundFile.equalsIgnoreCase(targetComponent.soundFile))
			{
				tag=soundFile;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeW);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(animationName!=null&&!animationName.equalsIgnoreCase(targetComponent.animationName))
			{
				tag=animationName;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeX);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(speed!=targetComponent.speed)
			{
				tag=NumberCodec.format(speed);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeY);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(mode!=null&&!mode.equalsIgnoreCase(targetComponent.mode))
			{
				tag=mode;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeZ);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(startTime!=targetComponent.startTime)
			{
				tag=NumberCodec.format(startTime);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerA);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(endTime!=targetComponent.endTime)
			{
				tag=NumberCodec.format(endTime);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerB);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(shape!=null&&!shape.equalsIgnoreCase(targetComponent.shape))
			{
				tag=shape;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerC);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(angle!=targetComponent.angle)
			{
				tag=NumberCodec.format(angle);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerD);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(effectName!=null&&!effectName.equalsIgnoreCase(targetComponent.effectName))
			{
				tag=effectName;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerE);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(effectArgs!=null&&!effectArgs.equalsIgnoreCase(targetComponent.effectArgs))
			{
				tag=effectArgs;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerF);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(opacity!=targetComponent.opacity)
			{
				tag=NumberCodec.format(opacity);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerG);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(prefab!=null&&!prefab.equalsIgnoreCase(targetComponent.prefab))
			{
				tag=prefab;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerH);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(priority!=targetComponent.priority)
			{
				tag=NumberCodec.format((double)priority);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerI);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(group!=null&&!group.equalsIgnoreCase(targetComponent.group))
			{
				tag=group;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerJ);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(cooldown!=targetComponent.cooldown)
			{
				tag=NumberCodec.format((double)cooldown);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerL);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(icon!=null&&!icon.equalsIgnoreCase(targetComponent.icon))
			{
				tag=icon;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerM);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(badge!=null&&!badge.equalsIgnoreCase(targetComponent.badge))
			{
				tag=badge;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerN);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(columns!=targetComponent.columns)
			{
				tag=NumberCodec.format((double)columns);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerO);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(rows!=targetComponent.rows)
			{
				tag=NumberCodec.format((double)rows);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerP);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(depth!=targetComponent.depth)
			{
				tag=NumberCodec.format((double)depth);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerQ);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(fromIndex!=targetComponent.fromIndex)
			{
				tag=NumberCodec.format((double)fromIndex);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerR);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(toIndex!=targetComponent.toIndex)
			{
				tag=NumberCodec.format((double)toIndex);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerS);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(delay!=targetComponent.delay)
			{
				tag=NumberCodec.format(delay);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerT);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(hint!=null&&!hint.equalsIgnoreCase(targetComponent.hint))
			{
				tag=hint;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerU);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(caption!=null&&!caption.equalsIgnoreCase(targetComponent.caption))
			{
				tag=caption;
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerV);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(flags!=targetComponent.flags)
			{
				tag=NumberCodec.format((double)flags);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerW);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(scale!=targetComponent.scale)
			{
				tag=NumberCodec.format(scale);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeM);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(gainA!=targetComponent.gainA)
			{
				tag=NumberCodec.format(gainA);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerX);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(gainC!=targetComponent.gainC)
			{
				tag=NumberCodec.format(gainC);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerZ);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(gainB!=targetComponent.gainB)
			{
				tag=NumberCodec.format(gainB);
				stageBuffer.append("\u0019");
				stageBuffer.append(codeLowerY);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(minimum!=targetComponent.minimum)
			{
				tag=NumberCodec.format(minimum);
				stageBuffer.append("\u0019");
				stageBuffer.append(digitZero);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(maximum!=targetComponent.maximum)
			{
				tag=NumberCodec.format(maximum);
				stageBuffer.append("\u0019");
				stageBuffer.append(digitOne);
				stageBuffer.append(tag);
				tailored=true;
			}
			if(vertices[0]!=targetComponent.vertices[0]||vertices[1]!=targetComponent.vertices[1]||vertices[2]!=targetComponent.vertices[2]||vertices[3]!=targetComponent.vertices[3])
			{
				stageBuffer.append("\u0019");
				stageBuffer.append(codeE);
				if(vertices[0]!=targetComponent.vertices[0]) stageBuffer.append(vertices[0]);
				stageBuffer.append(separator);
				if(vertices[1]!=targetComponent.vertices[1]) stageBuffer.append(vertices[1]);
				stageBuffer.append(separator);
				if(vertices[2]!=targetComponent.vertices[2]) stageBuffer.append(vertices[2]);
				stageBuffer.append(separator);
				if(vertices[3]!=targetComponent.vertices[3]) stageBuffer.append(vertices[3]);
				stageBuffer.append(separator);
				tailored=true;
			}
			if(coordinates[0]!=targetComponent.coordinates[0]||coordinates[1]!=targetComponent.coordinates[1]||coordinates[2]!=targetComponent.coordinates[2])
			{
				stageBuffer.append("\u0019");
				stageBuffer.append(codeK);
				if(coordinates[0]!=targetComponent.coordinates[0]) stageBuffer.append(coordinates[0]);
				stageBuffer.append(separator);
				if(coordinates[1]!=targetComponent.coordinates[1]) stageBuffer.append(coordinates[1]);
				stageBuffer.append(separator);
				if(coordinates[2]!=targetComponent.coordinates[2]) stageBuffer.append(coordinates[2]);
				stageBuffer.append(separator);
				tailored=true;
			}
			if(tagChanged(0,targetComponent)||tagChanged(1,targetComponent)||tagChanged(2,targetComponent))
			{
				stageBuffer.append("\u0019");
				stageBuffer.append(codeL);
				if(tagChanged(0,targetComponent)) stageBuffer.append(tags[0]);
				stageBuffer.append(separator);
				if(tagChanged(1,targetComponent)) stageBuffer.append(tags[1]);
				stageBuffer.append(separator);
				if(tagChanged(2,targetComponent)) stageBuffer.append(tags[2]);
				stageBuffer.append(separator);
				tailored=true;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		if(tailored)
		{
			tag=stageBuffer.toString();
		}else
		{
			tag=null;
		}
		return tag;
	}
	
	private boolean tagChanged(int k,ObjectDefinition targetComponent)
	{
		return tags[k]!=null&&!tags[k].equals(targetComponent.tags[k]);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
